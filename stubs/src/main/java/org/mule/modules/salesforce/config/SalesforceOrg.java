/* Stand-in for Mule's Salesforce connector and a Salesforce org, neither of which can be had here: one in-memory org for the JVM. */
package org.mule.modules.salesforce.config;

import com.sforce.async.BatchInfo;
import com.sforce.async.BatchResult;
import com.sforce.async.BatchStateEnum;
import com.sforce.async.Result;
import com.sforce.soap.partner.DescribeSObjectResult;
import com.sforce.soap.partner.Error;
import com.sforce.soap.partner.Field;
import com.sforce.soap.partner.FieldType;
import com.sforce.soap.partner.SoapType;
import com.sforce.soap.partner.StatusCode;
import com.sforce.soap.partner.fault.ApiFault;
import com.sforce.soap.partner.fault.ExceptionCode;
import com.sforce.soap.partner.fault.InvalidFieldFault;
import com.sforce.soap.partner.fault.InvalidSObjectFault;
import com.sforce.soap.partner.fault.MalformedQueryFault;
import com.sforce.soap.partner.fault.UnexpectedErrorFault;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.mule.api.MuleMessage;
import org.mule.tools.module.invocation.DynamicModule;

/**
 * The org's sObject types, push topics and API request limit come from salesforce-org.properties;
 * the system property salesforce.requestLimit overrides the limit. Record ids are the type's key
 * prefix and a counter.
 */
final class SalesforceOrg {
	static final SalesforceOrg ORG = new SalesforceOrg("/salesforce-org.properties");
	/**
	 * Only SELECT fields FROM type with at most one WHERE field = 'value' parses; richer SOQL,
	 * such as AND, ORDER BY or LIMIT, gets MALFORMED_QUERY here. Type and field names are also
	 * matched case-sensitively, while Salesforce matches them regardless of case.
	 */
	private static final Pattern SOQL = Pattern.compile("(?i)SELECT\\s+(.+?)\\s+FROM\\s+(\\w+)(?:\\s+WHERE\\s+(\\w+)\\s*=\\s*'([^']*)')?\\s*");

	/** What became of one record: its id, or the status code and message of its error. */
	static final class Outcome {
		String id;
		boolean created;
		StatusCode code;
		String message;
		String[] fields = new String[0];

		Outcome fail(StatusCode code, String message, String... fields) {
			this.code = code;
			this.message = message;
			this.fields = fields;
			return this;
		}

		Error[] errors() {
			if (code == null) {
				return new Error[0];
			}
			Error error = new Error();
			error.setStatusCode(code);
			error.setMessage(message);
			error.setFields(fields);
			return new Error[] { error };
		}
	}

	private static final class SObjectType {
		final String name;
		final String keyPrefix;
		final Map<String, FieldType> fields = new LinkedHashMap<String, FieldType>();
		final List<String> required = new ArrayList<String>();
		final Map<String, Map<String, Object>> records = new LinkedHashMap<String, Map<String, Object>>();
		int lastId;

		SObjectType(String name, String keyPrefix) {
			this.name = name;
			this.keyPrefix = keyPrefix;
		}
	}

	private static final class Query {
		SObjectType type;
		String[] fields;
		String whereField;
		String whereValue;

		boolean matches(Map<String, Object> record) {
			return whereField == null || whereValue.equals(String.valueOf(record.get(whereField)));
		}

		Map<String, Object> select(Map<String, Object> record) {
			Map<String, Object> selected = new LinkedHashMap<String, Object>();
			for (String field : fields) {
				selected.put(field, record.get(field));
			}
			return selected;
		}
	}

	private final Map<String, SObjectType> types = new LinkedHashMap<String, SObjectType>();
	private final Map<String, String> topics = new HashMap<String, String>();
	private final Map<String, Query> topicQueries = new HashMap<String, Query>();
	private final Map<String, List<DynamicModule.Listener>> subscribers = new HashMap<String, List<DynamicModule.Listener>>();
	private final Map<String, BatchInfo> batchInfos = new HashMap<String, BatchInfo>();
	private final Map<String, BatchResult> batchResults = new HashMap<String, BatchResult>();
	private final String requestLimit;
	private long requests;

	private SalesforceOrg(String resource) {
		Properties properties = new Properties();
		try {
			InputStream in = SalesforceOrg.class.getResourceAsStream(resource);
			properties.load(in);
			in.close();
		} catch (IOException e) {
			throw new IllegalStateException("Cannot read " + resource, e);
		}
		for (String key : properties.stringPropertyNames()) {
			if (key.endsWith(".keyPrefix")) {
				String name = key.substring(0, key.length() - ".keyPrefix".length());
				SObjectType type = new SObjectType(name, properties.getProperty(key));
				type.fields.put("Id", FieldType.id);
				for (String field : properties.getProperty(name + ".fields").split("\\s*,\\s*")) {
					String[] parts = field.split(":");
					type.fields.put(parts[0], FieldType.valueOf(parts[1]));
					if (parts.length > 2) {
						type.required.add(parts[0]);
					}
				}
				types.put(name, type);
			} else if (key.startsWith("topic.")) {
				topics.put(key.substring("topic.".length()), properties.getProperty(key));
			}
		}
		requestLimit = properties.getProperty("requestLimit");
	}

	static <T extends ApiFault> T fault(T fault, ExceptionCode code, String message) {
		fault.setExceptionCode(code);
		fault.setExceptionMessage(message);
		return fault;
	}

	/** Counts one API request; past the limit, every request fails. */
	synchronized void request() throws UnexpectedErrorFault {
		String limit = System.getProperty("salesforce.requestLimit", requestLimit);
		// The count never resets, unlike Salesforce's request limit, which covers a rolling 24
		// hours.
		requests++;
		if (limit != null && requests > Long.parseLong(limit.trim())) {
			throw fault(new UnexpectedErrorFault(), ExceptionCode.REQUEST_LIMIT_EXCEEDED, "TotalRequests Limit exceeded.");
		}
	}

	private SObjectType type(String name) throws InvalidSObjectFault {
		SObjectType type = types.get(name);
		if (type == null) {
			throw fault(new InvalidSObjectFault(), ExceptionCode.INVALID_TYPE, "sObject type '" + name + "' is not supported.");
		}
		return type;
	}

	synchronized DescribeSObjectResult describe(String typeName) throws ApiFault {
		SObjectType type = type(typeName);
		List<Field> fields = new ArrayList<Field>();
		for (Map.Entry<String, FieldType> entry : type.fields.entrySet()) {
			Field field = new Field();
			field.setName(entry.getKey());
			field.setType(entry.getValue());
			field.setSoapType(soapType(entry.getValue()));
			// Id never enters the required list, so it is described as nillable, which
			// Salesforce's own describe does not do.
			field.setNillable(!type.required.contains(entry.getKey()));
			fields.add(field);
		}
		DescribeSObjectResult result = new DescribeSObjectResult();
		result.setName(type.name);
		result.setKeyPrefix(type.keyPrefix);
		result.setFields(fields.toArray(new Field[fields.size()]));
		return result;
	}

	/** The XML Schema type that values of a field of the type take. */
	private static SoapType soapType(FieldType type) {
		switch (type) {
		case id:
		case reference:
			return SoapType.ID;
		case currency:
		case percent:
			return SoapType._double;
		case datetime:
			return SoapType.dateTime;
		case base64:
			return SoapType.base64Binary;
		case _boolean:
		case _int:
		case _double:
		case _long:
		case date:
		case time:
			return SoapType.valueOf(type.name());
		default:
			return SoapType.string;
		}
	}

	private Query parse(String soql) throws ApiFault {
		Matcher matcher = SOQL.matcher(soql.trim());
		if (!matcher.matches()) {
			throw fault(new MalformedQueryFault(), ExceptionCode.MALFORMED_QUERY, "Cannot parse query: " + soql);
		}
		Query query = new Query();
		query.type = type(matcher.group(2));
		query.fields = matcher.group(1).trim().split("\\s*,\\s*");
		query.whereField = matcher.group(3);
		query.whereValue = matcher.group(4);
		for (String field : query.fields) {
			if (!query.type.fields.containsKey(field)) {
				throw fault(new InvalidFieldFault(), ExceptionCode.INVALID_FIELD, "No such column '" + field + "' on entity '" + query.type.name + "'");
			}
		}
		return query;
	}

	synchronized List<Map<String, Object>> query(String soql) throws ApiFault {
		Query query = parse(soql);
		List<Map<String, Object>> results = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> record : query.type.records.values()) {
			if (query.matches(record)) {
				Map<String, Object> result = new LinkedHashMap<String, Object>();
				result.put("type", query.type.name);
				result.putAll(query.select(record));
				results.add(result);
			}
		}
		return results;
	}

	/** Creates each record, or, with an external id field, updates the record whose field has the same value. */
	synchronized List<Outcome> save(String typeName, List<Map<String, ?>> objects, String externalIdFieldName) throws ApiFault {
		SObjectType type = type(typeName);
		if (externalIdFieldName != null && !type.fields.containsKey(externalIdFieldName)) {
			throw fault(new InvalidFieldFault(), ExceptionCode.INVALID_FIELD, "No such column '" + externalIdFieldName + "' on entity '" + type.name + "'");
		}
		List<Outcome> outcomes = new ArrayList<Outcome>();
		for (Map<String, ?> values : objects) {
			outcomes.add(save(type, values, externalIdFieldName));
		}
		return outcomes;
	}

	private Outcome save(SObjectType type, Map<String, ?> values, String externalIdFieldName) {
		Outcome outcome = new Outcome();
		for (String field : values.keySet()) {
			if (!type.fields.containsKey(field)) {
				return outcome.fail(StatusCode.INVALID_FIELD, "No such column '" + field + "' on entity '" + type.name + "'", field);
			}
		}
		Map<String, Object> record = null;
		Object externalId = externalIdFieldName == null ? null : values.get(externalIdFieldName);
		// When several records share the external id value, the last one is updated, where
		// Salesforce fails that record as a duplicate external id.
		for (Map<String, Object> existing : type.records.values()) {
			if (externalId != null && String.valueOf(externalId).equals(String.valueOf(existing.get(externalIdFieldName)))) {
				record = existing;
			}
		}
		// Required fields are checked only on create: an update that sets one to null or empty is
		// stored, where Salesforce refuses it.
		if (record == null) {
			List<String> missing = new ArrayList<String>();
			for (String field : type.required) {
				if (values.get(field) == null || "".equals(values.get(field))) {
					missing.add(field);
				}
			}
			if (!missing.isEmpty()) {
				return outcome.fail(StatusCode.REQUIRED_FIELD_MISSING, "Required fields are missing: " + missing, missing.toArray(new String[missing.size()]));
			}
			record = new LinkedHashMap<String, Object>();
			record.put("Id", String.format("%s%012d", type.keyPrefix, ++type.lastId));
			outcome.created = true;
		}
		String id = (String) record.get("Id");
		record.putAll(values);
		record.put("Id", id);
		type.records.put(id, record);
		outcome.id = id;
		// Subscribers hear of the change at once, on the caller's thread and inside the org's
		// lock, before the save returns; Salesforce's streaming delivers events later and apart
		// from the call.
		publish(type, record, outcome.created ? "created" : "updated");
		return outcome;
	}

	synchronized List<Outcome> delete(List<String> ids) {
		List<Outcome> outcomes = new ArrayList<Outcome>();
		for (String id : ids) {
			Outcome outcome = new Outcome();
			outcome.id = id;
			Map<String, Object> record = null;
			for (SObjectType type : types.values()) {
				// A deleted record is dropped outright, with no Recycle Bin to restore it from as
				// in Salesforce.
				if (id.startsWith(type.keyPrefix) && (record = type.records.remove(id)) != null) {
					publish(type, record, "deleted");
					break;
				}
			}
			outcomes.add(record != null ? outcome : outcome.fail(StatusCode.INVALID_CROSS_REFERENCE_KEY, "invalid cross reference id"));
		}
		return outcomes;
	}

	/**
	 * Runs a bulk batch at once; its info and result stay to be asked for. A field the type lacks
	 * fails the whole batch, which then has no record results.
	 */
	synchronized BatchInfo bulk(String typeName, List<Map<String, ?>> objects, String externalIdFieldName) throws ApiFault {
		List<Result> results = new ArrayList<Result>();
		int failed = 0;
		SObjectType type = type(typeName);
		String unknownField = null;
		for (Map<String, ?> values : objects) {
			for (String field : values.keySet()) {
				if (!type.fields.containsKey(field)) {
					unknownField = field;
				}
			}
		}
		for (Outcome outcome : unknownField != null ? new ArrayList<Outcome>() : save(typeName, objects, externalIdFieldName)) {
			Result result = new Result();
			result.setId(outcome.id);
			result.setSuccess(outcome.code == null);
			result.setCreated(outcome.created);
			result.setErrors(outcome.code == null ? new com.sforce.async.Error[0] : new com.sforce.async.Error[] {
				new com.sforce.async.Error(outcome.fields, outcome.message, com.sforce.async.StatusCode.valueOf(outcome.code.name())) });
			failed += outcome.code == null ? 0 : 1;
			results.add(result);
		}
		BatchInfo batchInfo = new BatchInfo();
		batchInfo.setId(String.format("751%012d", batchInfos.size() + 1));
		batchInfo.setState(unknownField != null ? BatchStateEnum.Failed : BatchStateEnum.Completed);
		batchInfo.setStateMessage(unknownField != null ? "InvalidBatch : Field name not found : " + unknownField : null);
		batchInfo.setNumberRecordsProcessed(results.size());
		batchInfo.setNumberRecordsFailed(failed);
		BatchResult batchResult = new BatchResult();
		batchResult.setResult(results.toArray(new Result[results.size()]));
		batchInfos.put(batchInfo.getId(), batchInfo);
		batchResults.put(batchInfo.getId(), batchResult);
		return batchInfo;
	}

	synchronized BatchInfo batchInfo(BatchInfo batchInfo) throws ApiFault {
		return batch(batchInfos, batchInfo);
	}

	synchronized BatchResult batchResult(BatchInfo batchInfo) throws ApiFault {
		return batch(batchResults, batchInfo);
	}

	private static <T> T batch(Map<String, T> batches, BatchInfo batchInfo) throws ApiFault {
		T batch = batches.get(batchInfo.getId());
		if (batch == null) {
			throw fault(new UnexpectedErrorFault(), ExceptionCode.INVALID_BATCH_REQUEST, "No batch " + batchInfo.getId());
		}
		return batch;
	}

	/** Sends each change of a record that a push topic's query selects to the topic's subscribers. */
	synchronized Runnable subscribe(final String topic, final DynamicModule.Listener listener) throws ApiFault {
		if (topic == null || !topics.containsKey(topic)) {
			throw fault(new UnexpectedErrorFault(), ExceptionCode.UNKNOWN_EXCEPTION, "No push topic " + topic);
		}
		if (!subscribers.containsKey(topic)) {
			topicQueries.put(topic, parse(topics.get(topic)));
			subscribers.put(topic, new CopyOnWriteArrayList<DynamicModule.Listener>());
		}
		subscribers.get(topic).add(listener);
		return new Runnable() {
			public void run() {
				subscribers.get(topic).remove(listener);
			}
		};
	}

	private void publish(SObjectType type, Map<String, Object> record, String eventType) {
		for (Map.Entry<String, List<DynamicModule.Listener>> entry : subscribers.entrySet()) {
			Query query = topicQueries.get(entry.getKey());
			if (query.type == type && query.matches(record)) {
				Map<String, String> properties = new HashMap<String, String>();
				properties.put("channel", "/topic/" + entry.getKey());
				properties.put("createdDate", java.time.Instant.now().toString());
				properties.put("type", eventType);
				for (DynamicModule.Listener listener : entry.getValue()) {
					listener.onEvent(event(query.select(record), properties));
				}
			}
		}
	}

	private static MuleMessage event(final Map<String, Object> payload, final Map<String, String> properties) {
		// The event answers only getPayload, getInboundProperty and toString; every other
		// MuleMessage method, equals and hashCode included, throws UnsupportedOperationException,
		// where a real Mule message answers them.
		return (MuleMessage) Proxy.newProxyInstance(MuleMessage.class.getClassLoader(), new Class<?>[] { MuleMessage.class }, new InvocationHandler() {
			public Object invoke(Object proxy, Method method, Object[] arguments) {
				if ("getPayload".equals(method.getName())) {
					return payload;
				} else if ("getInboundProperty".equals(method.getName())) {
					return properties.get(arguments[0]);
				} else if ("toString".equals(method.getName())) {
					return properties + " " + payload;
				}
				throw new UnsupportedOperationException(method.getName());
			}
		});
	}
}
