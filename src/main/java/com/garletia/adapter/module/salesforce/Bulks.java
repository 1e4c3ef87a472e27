/*
 * Static helpers that follow a Bulk API batch through the dynamic module. They refresh its
 * BatchInfo with the batch-info processor, poll until it ends, fetch its BatchResult with the
 * batch-result processor, and turn any failed records into a ResourceException. Both processors
 * take one parameter, the BatchInfo under the key batchInfo.
 */
package com.garletia.adapter.module.salesforce;

import com.sforce.async.BatchInfo;
import com.sforce.async.BatchResult;
import com.sforce.async.BatchStateEnum;
import com.sforce.async.Result;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.resource.ResourceException;

import org.mule.api.DefaultMuleException;
import org.mule.api.MuleException;
import org.mule.tools.module.invocation.DynamicModule;

public final class Bulks {
    /**
     * Milliseconds slept between status polls in awaitCompletion.
     */
    private static final long CHECK_INTERVAL = 1000L;
    private static final String BATCH_INFO_PROCESSOR_NAME = "batch-info";
    private static final String BATCH_RESULT_PROCESSOR_NAME = "batch-result";
    private static final String BATCH_INFO_PARAMETER_NAME = "batchInfo";

    private Bulks() {
        // nothing to do
    }

    /**
     * Asks the module for the current state of the given batch and casts the answer to BatchInfo;
     * any other return type throws ClassCastException.
     */
    public static BatchInfo batchInfo(final DynamicModule module, final BatchInfo batchInfo)
            throws MuleException {
        final Map<String, Object> parameters = new HashMap<String, Object>();
        parameters.put(BATCH_INFO_PARAMETER_NAME, batchInfo);
        return (BatchInfo) module.invoke(BATCH_INFO_PROCESSOR_NAME, parameters);
    }

    /**
     * Polls once per second with no upper limit until the batch reaches Completed or Failed. A
     * Failed batch throws with its state message; a Completed one returns its result, so callers
     * must check it. Interruption during the sleep propagates as InterruptedException.
     */
    public static BatchResult awaitCompletion(final DynamicModule module, final BatchInfo batchInfo)
            throws MuleException, InterruptedException {
        while (true) {
            final BatchInfo latestBatchInfo = batchInfo(module, batchInfo);

            switch (latestBatchInfo.getState()) {
                case Completed:
                case Failed:
                    // Completed and Failed share this branch; the state is checked again here so
                    // that only Completed goes on to fetch the result.
                    if (BatchStateEnum.Failed == latestBatchInfo.getState()) {
                        throw new DefaultMuleException("Bulk batch " + latestBatchInfo.getId() + " failed: "
                                                       + latestBatchInfo.getStateMessage());
                    }
                    final Map<String, Object> parameters = new HashMap<String, Object>();
                    // The result request carries the caller's original BatchInfo, not the
                    // refreshed one.
                    parameters.put(BATCH_INFO_PARAMETER_NAME, batchInfo);
                    return (BatchResult) module.invoke(BATCH_RESULT_PROCESSOR_NAME, parameters);

                default:
                    // Every other state, such as Queued or InProgress, sleeps and then polls
                    // again.
                    Thread.sleep(CHECK_INTERVAL);
            }
        }
    }

    /**
     * Collects the unsuccessful records and, if there are any, throws one exception that lists
     * each as its id followed by its errors in braces. For example, a record "r1" with one error
     * of status code S and message M gives "r1 {\nS:M }\n". An empty or fully successful result
     * returns normally.
     */
    public static void throwIfNotSuccessful(final BatchResult batchResult) throws ResourceException {
        final List<Result> failures = new LinkedList<Result>();
        for (final Result result : batchResult.getResult()) {
            if (!result.isSuccess()) {
                failures.add(result);
            }
        }
        if (!failures.isEmpty()) {
            final StringBuilder builder = new StringBuilder();
            for (final Result failure : failures) {
                builder.append(failure.getId()).append(" {\n");
                for (final com.sforce.async.Error error : failure.getErrors()) {
                    builder.append(error.getStatusCode()).append(":").append(error.getMessage()).append(" ");
                }
                builder.append("}\n");
            }
            throw new ResourceException(builder.toString());
        }
    }
}
