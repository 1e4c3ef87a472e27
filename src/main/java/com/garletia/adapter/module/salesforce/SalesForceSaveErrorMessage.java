/*
 * Binds the record loop of SalesForceErrorMessage to SaveResult. The base class calls these three
 * accessors for each record to get its success flag, its id and its errors.
 */
package com.garletia.adapter.module.salesforce;

import com.sforce.soap.partner.Error;
import com.sforce.soap.partner.SaveResult;

import java.util.List;

/**
 * Success and errors of the records of a save call.
 */
public class SalesForceSaveErrorMessage extends SalesForceErrorMessage<SaveResult> {

    public SalesForceSaveErrorMessage(final List<SaveResult> results) {
        super(results);
    }

    @Override
    protected final boolean isSuccess(final SaveResult result) {
        return result.isSuccess();
    }

    @Override
    protected final String getId(final SaveResult result) {
        // This id appears in the "record n (id)" line of a failed record.
        return result.getId();
    }

    @Override
    protected final Error[] getErrors(final SaveResult result) {
        return result.getErrors();
    }
}
