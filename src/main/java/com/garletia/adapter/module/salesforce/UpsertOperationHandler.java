/*
 * Handles upsert requests. The payload is parsed into sObjects, which must all be of one type, and
 * the external ID field name is read from the externalIDFieldName element. Up to 200 records are
 * converted to typed values and sent in one upsert call. Larger sets go as strings to a bulk
 * upsert, which is awaited before its batch result is checked. Nothing is returned as a response
 * payload.
 */
package com.garletia.adapter.module.salesforce;

import com.garletia.adapter.helper.IPILogger;
import com.garletia.adapter.helper.XML;
import com.garletia.adapter.module.AbstractOperationHandler;
import com.garletia.adapter.module.PIMessageParameters;
import com.sap.aii.af.service.administration.api.monitoring.ProcessState;
import com.sap.engine.interfaces.messaging.api.auditlog.AuditLogStatus;
import com.sforce.async.BatchInfo;
import com.sforce.async.BatchResult;
import com.sforce.soap.partner.UpsertResult;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.resource.ResourceException;

import org.mule.api.MuleException;
import org.mule.tools.module.invocation.DynamicModule;
import org.w3c.dom.Document;

public class UpsertOperationHandler extends AbstractOperationHandler {
	
	private static final String PROCESSOR_NAME = "upsert";
	private static final String BULK_PROCESSOR_NAME = "upsert-bulk";
	private static final String EXTERNAL_ID_FIELD_NAME_PARAMETER_NAME = "externalIdFieldName";
	private static final String EXTERNAL_ID_FIELD_NAME_TAG_NAME = "externalIDFieldName";
	private static final String TYPE_PARAMETER_NAME = "type";
	private static final String OBJECTS_PARAMETER_NAME = "objects";
	/**
	 * The limit is inclusive: 200 records use the direct upsert, while 201 switch to the bulk
	 * path.
	 */
	private static final int MAX_RECORDS_NUMBER = 200;

	public UpsertOperationHandler(final DynamicModule module) {
		super(PROCESSOR_NAME, module);
	}

	protected final void upsert(final String externalIdFieldName, final String type,
			final List<Map<String, Object>> objects, final IPILogger logger) throws MuleException, ResourceException {
		final Map<String, Object> parameters = new HashMap<String, Object>();
		
		parameters.put(EXTERNAL_ID_FIELD_NAME_PARAMETER_NAME, externalIdFieldName);
		parameters.put(TYPE_PARAMETER_NAME, type);
		parameters.put(OBJECTS_PARAMETER_NAME, objects);

		logger.reportProcessingStatus(ProcessState.OK, "invoking operation");
		final List<UpsertResult> results = invoke(parameters);
		logger.reportProcessingStatus(ProcessState.OK, "invocation finished");
		
		Results.throwIfUpsertNotSuccessful(results);
	}
	
	protected final void upsertBulk(final String externalIdFieldName, final String type,
			final List<Map<String, String>> objects, final IPILogger logger) throws MuleException, ResourceException, InterruptedException {
		final Map<String, Object> parameters = new HashMap<String, Object>();
		
		parameters.put(EXTERNAL_ID_FIELD_NAME_PARAMETER_NAME, externalIdFieldName);
		parameters.put(TYPE_PARAMETER_NAME, type);
		parameters.put(OBJECTS_PARAMETER_NAME, objects);

		logger.reportProcessingStatus(ProcessState.OK, "invoking bulk operation");
		// The bulk invocation returns BatchInfo rather than results; Bulks.awaitCompletion then
		// waits on that batch using the module, and the wait can be interrupted.
		final BatchInfo batchInfo = invoke(BULK_PROCESSOR_NAME, parameters);
		// FIXME check if batch complete possible
		logger.reportProcessingStatus(ProcessState.OK, "awaiting bulk operation completion");
		final BatchResult batchResult = Bulks.awaitCompletion(getModule(), batchInfo);
		logger.reportProcessingStatus(ProcessState.OK, "invocation finished");
		
		Bulks.throwIfNotSuccessful(batchResult);
	}

	@Override
	public final byte[] handle(final PIMessageParameters messageParameters) throws MuleException, ResourceException {
		// extract info from the payload
		final Document payload = messageParameters.getRequestContent();
		
		// Parsing throws IllegalArgumentException if any sObject lacks a type.
		final Map<String, List<Map<String, String>>> typeObjectMap = SObjects.parse(payload);
		if (typeObjectMap.isEmpty()) {
			throw new IllegalArgumentException("No SObjects identified.");
		}
		// Two types in one message, such as Account and Contact, are refused, because one upsert
		// takes a single type.
		if (typeObjectMap.size() > 1) {
			throw new IllegalArgumentException("More than a single type has been sent.");
		}
		
		// The tag searched is externalIDFieldName with a capital ID, while the parameter key
		// passed on is externalIdFieldName.
		final String externalIdFieldName = XML.firstNamedTextNode(payload, EXTERNAL_ID_FIELD_NAME_TAG_NAME);
		if (externalIdFieldName == null) {
			throw new IllegalArgumentException("null externalIdFieldName");
		}
		// The map holds exactly one entry at this point, so the iterator's first entry is the only
		// type.
		final Map.Entry<String, List<Map<String, String>>> entry = typeObjectMap.entrySet().iterator().next();
		final String type = entry.getKey();
		final List<Map<String, String>> objects = entry.getValue();
		final int size = objects.size();
		
		final IPILogger logger = messageParameters.getLogger();
		logger.reportAuditStatus(AuditLogStatus.SUCCESS, "Message of type {0} contains {1} sObjects", type, size);
		
		if (size <= MAX_RECORDS_NUMBER) {
			// Strings become typed values only on this path; the bulk path passes the string maps
			// on as they were parsed.
			final List<Map<String, Object>> typedObjects = SObjects.asTypedObject(getModule(), type, objects);
			upsert(externalIdFieldName, type, typedObjects, logger);
		} else {
			try {
				upsertBulk(externalIdFieldName, type, objects, logger);
			} catch (InterruptedException e) {
				// The interrupt flag is set again so that code further up still sees the
				// interrupt.
				Thread.currentThread().interrupt();
				
				// interrupted: fail, as the bulk upsert may not have finished
				throw new ResourceException("Interrupted while awaiting the bulk upsert", e);
			}
		}

		// No response content is produced for an upsert.
		return null;
	}

}
