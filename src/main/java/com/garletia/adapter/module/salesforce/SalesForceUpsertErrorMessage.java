/*
 * Binds the record loop of SalesForceErrorMessage to UpsertResult. The base class calls these
 * three accessors for each record to get its success flag, its id and its errors.
 */
package com.garletia.adapter.module.salesforce;

import com.sforce.soap.partner.Error;
import com.sforce.soap.partner.UpsertResult;

import java.util.List;

/**
 * Success and errors of the records of a upsert call.
 */
public class SalesForceUpsertErrorMessage extends SalesForceErrorMessage<UpsertResult> {

    public SalesForceUpsertErrorMessage(final List<UpsertResult> results) {
        super(results);
    }

    @Override
    protected final boolean isSuccess(final UpsertResult result) {
        return result.isSuccess();
    }

    @Override
    protected final String getId(final UpsertResult result) {
        // This id appears in the "record n (id)" line that errorMessage writes for a failed
        // record.
        return result.getId();
    }

    @Override
    protected final Error[] getErrors(final UpsertResult result) {
        return result.getErrors();
    }
}
