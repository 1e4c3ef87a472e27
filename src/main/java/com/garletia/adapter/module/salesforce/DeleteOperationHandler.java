package com.garletia.adapter.module.salesforce;

import com.garletia.adapter.helper.IPILogger;
import com.garletia.adapter.helper.XML;
import com.garletia.adapter.module.AbstractOperationHandler;
import com.garletia.adapter.module.PIMessageParameters;
import com.sap.aii.af.service.administration.api.monitoring.ProcessState;
import com.sap.engine.interfaces.messaging.api.auditlog.AuditLogStatus;
import com.sforce.soap.partner.DeleteResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.resource.ResourceException;

import org.mule.api.MuleException;
import org.mule.tools.module.invocation.DynamicModule;

/**
 * Deletes the records whose ids are the texts of the request root's child elements.
 */
public class DeleteOperationHandler extends AbstractOperationHandler {

    /**
     * Name of the operation this class handles.
     */
    private static final String PROCESSOR_NAME = "delete";
    private static final String IDS_PARAMETER_NAME = "ids";

    /**
     * Constructs a new operation handler.
     * @param module
     *            module to use
     */
    public DeleteOperationHandler(final DynamicModule module) {
        super(PROCESSOR_NAME, module);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final byte[] handle(final PIMessageParameters messageParameters) throws MuleException,
            ResourceException {
        // The ids are read like the query handler reads its query: the one group of child texts.
        final List<List<String>> idGroups = XML.textNodes(messageParameters.getRequestContent());
        if (idGroups.isEmpty()) {
            throw new IllegalArgumentException("No ids identified.");
        }
        final List<String> ids = new ArrayList<String>();
        for (final String id : idGroups.get(0)) {
            ids.add(id.trim());
        }
        final Map<String, Object> parameters = new HashMap<String, Object>();
        parameters.put(IDS_PARAMETER_NAME, ids);
        final IPILogger logger = messageParameters.getLogger();
        logger.reportAuditStatus(AuditLogStatus.SUCCESS, "Message contains {0} ids", ids.size());
        logger.reportProcessingStatus(ProcessState.OK, "invoking operation");
        final List<DeleteResult> results = this.invoke(parameters);
        logger.reportProcessingStatus(ProcessState.OK, "invocation finished");
        Results.throwIfDeleteNotSuccessful(results);
        // Delete produces no response payload.
        return null;
    }

}
