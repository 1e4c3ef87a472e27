/*
 * Runs one query taken from the request and renders the returned records as the response. The
 * request's text nodes are grouped and exactly one group is required. Its first text is trimmed
 * and sent to the query processor, and SObjects builds the response using the root element name
 * and namespace from the message parameters.
 */
package com.garletia.adapter.module.salesforce;

import com.garletia.adapter.helper.IPILogger;
import com.garletia.adapter.helper.XML;
import com.garletia.adapter.module.AbstractOperationHandler;
import com.garletia.adapter.module.PIMessageParameters;
import com.sap.aii.af.service.administration.api.monitoring.ProcessState;
import com.sap.engine.interfaces.messaging.api.auditlog.AuditLogStatus;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.resource.ResourceException;

import org.mule.api.MuleException;
import org.mule.tools.module.invocation.DynamicModule;
import org.mule.util.StringUtils;

public class QueryOperationHandler extends AbstractOperationHandler {

    /**
     * Name of the operation this class handles.
     */
    private static final String PROCESSOR_NAME = "query";
    /**
     * Key under which the query text is passed; it is the same string as the processor name but is
     * kept as a separate constant.
     */
    private static final String QUERY_PARAMETER_NAME = "query";

    /**
     * Constructs a new operation handler.
     * @param module
     *            module to use
     */
    public QueryOperationHandler(final DynamicModule module) {
        super(PROCESSOR_NAME, module);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final byte[] handle(final PIMessageParameters messageParameters) throws MuleException,
            ResourceException {
         final List<List<String>> queriesGroups =
             XML.textNodes(messageParameters.getRequestContent());
        // One group is required; zero groups or more than one throw IllegalArgumentException.
        if (queriesGroups.isEmpty()) {
            throw new IllegalArgumentException("No queryGroup identified.");
        }
        if (queriesGroups.size() > 1) {
            throw new IllegalArgumentException("More than a single query group has been sent.");
        }
        // Only the first text node of the group is used and any further texts are ignored;
        // surrounding whitespace is trimmed.
        final String query = queriesGroups.get(0).get(0).trim();
        final Map<String, Object> parameters = new HashMap<String, Object>();
        parameters.put(QUERY_PARAMETER_NAME, query);
        final IPILogger logger = messageParameters.getLogger();
        logger.reportAuditStatus(AuditLogStatus.SUCCESS,
                                 "Message contains query \"{0}\"", StringUtils.abbreviate(query, 250));
        logger.reportProcessingStatus(ProcessState.OK, "invoking query operation");
        // The query processor is taken to return one map per record.
        final List<Map<String, Object>> results = this.invoke(parameters);
        // The logged count is the number of record maps the processor returned.
        logger.reportProcessingStatus(ProcessState.OK, "invocation finished, query returned {0} results",
                                      results.size());
        return SObjects.generateQueryResponse(results,
                                              messageParameters.getResponseRootElementName(),
                                              messageParameters.getResponseRootElementNamespace());
    }


}
