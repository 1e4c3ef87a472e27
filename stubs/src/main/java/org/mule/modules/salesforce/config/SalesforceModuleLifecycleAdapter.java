/* Stand-in for Mule's Salesforce connector and a Salesforce org, neither of which can be had here: one in-memory org for the JVM. */
package org.mule.modules.salesforce.config;

import com.sforce.async.BatchInfo;
import com.sforce.soap.partner.DeleteResult;
import com.sforce.soap.partner.SaveResult;
import com.sforce.soap.partner.UpsertResult;
import com.sforce.soap.partner.fault.ApiFault;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.mule.tools.module.invocation.DynamicModule;

/** The connector's processors and its topic source, by the names the module invokes them with. */
public class SalesforceModuleLifecycleAdapter {
	private final SalesforceOrg org = SalesforceOrg.ORG;

	@SuppressWarnings("unchecked")
	public Object process(String processorName, Map<String, Object> parameters) throws ApiFault {
		org.request();
		String type = (String) parameters.get("type");
		List<Map<String, ?>> objects = (List<Map<String, ?>>) parameters.get("objects");
		String externalIdFieldName = (String) parameters.get("externalIdFieldName");
		switch (processorName) {
		case "describe-sobject":
			return org.describe(type);
		case "query":
			return org.query((String) parameters.get("query"));
		case "create":
		case "upsert":
			List<SalesforceOrg.Outcome> outcomes = org.save(type, objects, externalIdFieldName);
			List<Object> results = new ArrayList<Object>();
			for (SalesforceOrg.Outcome outcome : outcomes) {
				results.add("create".equals(processorName) ? saveResult(outcome) : upsertResult(outcome));
			}
			return results;
		case "delete":
			List<DeleteResult> deleteResults = new ArrayList<DeleteResult>();
			for (SalesforceOrg.Outcome outcome : org.delete((List<String>) parameters.get("ids"))) {
				DeleteResult result = new DeleteResult();
				result.setId(outcome.id);
				result.setSuccess(outcome.code == null);
				result.setErrors(outcome.errors());
				deleteResults.add(result);
			}
			return deleteResults;
		case "create-bulk":
		case "upsert-bulk":
			// Bulk processors hand back the batch already Completed or Failed, where Salesforce's
			// Bulk API first returns it Queued and runs it later.
			return org.bulk(type, objects, externalIdFieldName);
		case "batch-info":
			return org.batchInfo((BatchInfo) parameters.get("batchInfo"));
		case "batch-result":
			return org.batchResult((BatchInfo) parameters.get("batchInfo"));
		default:
			throw new IllegalArgumentException("No processor " + processorName);
		}
	}

	/** Subscribes to the "topic" parameter's push topic; the answer ends the subscription. */
	public Runnable subscribe(String sourceName, Map<String, Object> parameters, DynamicModule.Listener listener) throws ApiFault {
		org.request();
		return org.subscribe((String) parameters.get("topic"), listener);
	}

	private static SaveResult saveResult(SalesforceOrg.Outcome outcome) {
		SaveResult result = new SaveResult();
		result.setId(outcome.id);
		result.setSuccess(outcome.code == null);
		result.setErrors(outcome.errors());
		return result;
	}

	private static UpsertResult upsertResult(SalesforceOrg.Outcome outcome) {
		UpsertResult result = new UpsertResult();
		result.setId(outcome.id);
		result.setSuccess(outcome.code == null);
		result.setCreated(outcome.created);
		result.setErrors(outcome.errors());
		return result;
	}
}
