/*
 * Binds the record loop of SalesForceErrorMessage to DeleteResult. The base class calls these
 * three accessors for each record to get its success flag, its id and its errors.
 */
package com.garletia.adapter.module.salesforce;

import com.sforce.soap.partner.Error;
import com.sforce.soap.partner.DeleteResult;

import java.util.List;

/**
 * Success and errors of the records of a delete call.
 */
public class SalesForceDeleteErrorMessage extends SalesForceErrorMessage<DeleteResult> {

    public SalesForceDeleteErrorMessage(final List<DeleteResult> results) {
        super(results);
    }

    @Override
    protected final boolean isSuccess(final DeleteResult result) {
        return result.isSuccess();
    }

    /**
     * This id appears in the "record n (id)" line that errorMessage writes for a failed record.
     */
    @Override
    protected final String getId(final DeleteResult result) {
        return result.getId();
    }

    @Override
    protected final Error[] getErrors(final DeleteResult result) {
        return result.getErrors();
    }
}
