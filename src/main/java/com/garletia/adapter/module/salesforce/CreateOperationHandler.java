/*
 * Carries out the create operation for a request holding records of a single sObject type. handle
 * parses the request into a type-to-records map, rejects zero or several types, and then picks a
 * path by record count. Up to 200 records are converted to typed values and created in one
 * synchronous call whose save results are checked. Larger sets go to the bulk processor as
 * strings, are polled until the batch ends and have their per-record results checked. Any failed
 * record ends in a ResourceException; a success returns no content.
 */
package com.garletia.adapter.module.salesforce;

import com.garletia.adapter.helper.IPILogger;
import com.garletia.adapter.module.AbstractOperationHandler;
import com.garletia.adapter.module.PIMessageParameters;
import com.sap.aii.af.service.administration.api.monitoring.ProcessState;
import com.sap.engine.interfaces.messaging.api.auditlog.AuditLogStatus;
import com.sforce.async.BatchInfo;
import com.sforce.async.BatchResult;
import com.sforce.soap.partner.SaveResult;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.resource.ResourceException;

import org.mule.api.MuleException;
import org.mule.tools.module.invocation.DynamicModule;

public class CreateOperationHandler extends AbstractOperationHandler {

    /**
     * Name of the operation this class handles.
     */
    private static final String PROCESSOR_NAME = "create";
    private static final String BULK_PROCESSOR_NAME = "create-bulk";
    private static final String TYPE_PARAMETER_NAME = "type";
    private static final String OBJECTS_PARAMETER_NAME = "objects";
    /**
     * Largest record count sent synchronously: 200 records take the create path, 201 go bulk.
     */
    private static final int MAX_RECORDS_NUMBER = 200;

    /**
     * Constructs a new operation handler.
     * @param module
     *            module to use
     */
    public CreateOperationHandler(final DynamicModule module) {
        super(PROCESSOR_NAME, module);
    }

    /**
     * Invokes the handler's own processor with the type and the typed records, then fails with
     * ResourceException if any SaveResult is unsuccessful.
     */
    protected final void create(final String type, final List<Map<String, Object>> objects, final IPILogger logger)
            throws MuleException, ResourceException {
        final Map<String, Object> parameters = new HashMap<String, Object>();
        parameters.put(TYPE_PARAMETER_NAME, type);
        parameters.put(OBJECTS_PARAMETER_NAME, objects);
        logger.reportProcessingStatus(ProcessState.OK, "invoking operation");
        final List<SaveResult> results = this.invoke(parameters);
        logger.reportProcessingStatus(ProcessState.OK, "invocation finished");
        Results.throwIfSaveNotSuccessful(results);
    }

    /**
     * Unlike create, the records stay as string maps. The returned BatchInfo is awaited through
     * Bulks, which throws if the batch fails and otherwise checks each record's result.
     */
    protected final void createBulk(final String type, final List<Map<String, String>> objects, final IPILogger logger)
            throws MuleException, ResourceException, InterruptedException {
        final Map<String, Object> parameters = new HashMap<String, Object>();
        parameters.put(TYPE_PARAMETER_NAME, type);
        parameters.put(OBJECTS_PARAMETER_NAME, objects);
        logger.reportProcessingStatus(ProcessState.OK, "invoking bulk operation");
        final BatchInfo batchInfo = this.invoke(BULK_PROCESSOR_NAME, parameters);
        logger.reportProcessingStatus(ProcessState.OK, "awaiting bulk operation completion");
        final BatchResult batchResult = Bulks.awaitCompletion(getModule(), batchInfo);
        logger.reportProcessingStatus(ProcessState.OK, "invocation finished");
        Bulks.throwIfNotSuccessful(batchResult);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final byte[] handle(final PIMessageParameters messageParameters) throws MuleException,
            ResourceException {
         final Map<String, List<Map<String, String>>> typeObjectsMap =
             SObjects.parse(messageParameters.getRequestContent());
        // Exactly one sObject type per request is accepted; both checks throw
        // IllegalArgumentException, not ResourceException.
        if (typeObjectsMap.isEmpty()) {
            throw new IllegalArgumentException("No SObjects identified.");
        }
        if (typeObjectsMap.size() > 1) {
            throw new IllegalArgumentException("More than a single type has been sent.");
        }
        final Map.Entry<String, List<Map<String, String>>> entry = typeObjectsMap.entrySet().iterator().next();
        final String type = entry.getKey();
        final List<Map<String, String>> objects = entry.getValue();
        final int size = objects.size();
        final IPILogger logger = messageParameters.getLogger();
        logger.reportAuditStatus(AuditLogStatus.SUCCESS, "Message of type {0} contains {1} sObjects",
                                 type, size);
        // For example, 150 records are typed through SObjects.asTypedObject and created directly,
        // while 500 go through createBulk.
        if (size <= MAX_RECORDS_NUMBER) {
            final List<Map<String, Object>> typedObjects = SObjects.asTypedObject(getModule(), type, objects);
            create(type, typedObjects, logger);
        } else {
            try {
                createBulk(type, objects, logger);
            } catch (final InterruptedException ex) {
                // Restores the interrupt flag and fails, as the bulk create may not have finished.
                Thread.currentThread().interrupt();
                throw new ResourceException("Interrupted while awaiting the bulk create", ex);
            }
        }
        // Both paths return null, so a create produces no response payload here.
        return null;
    }

}
