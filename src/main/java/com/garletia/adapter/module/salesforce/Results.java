package com.garletia.adapter.module.salesforce;

import com.sforce.soap.partner.DeleteResult;
import com.sforce.soap.partner.SaveResult;
import com.sforce.soap.partner.UpsertResult;

import java.util.List;

import javax.resource.ResourceException;

/**
 * Helper class for dealing with module result.
 *
 */
public final class Results {

    /**
     * Static helpers only.
     */
    private Results() {
        // Not to be instantiated.
    }

    /**
     * Checks for successful SaveResult and throws an exception if it was not.
     *
     * @param results
     *            Results to check.
     * @throws ResourceException
     *             Raised if the message contains errors.
     */
    public static void throwIfSaveNotSuccessful(final List<SaveResult> results)
            throws ResourceException {
        // The success test and the exception text both come from the SalesForceSaveErrorMessage
        // built here.
        final SalesForceSaveErrorMessage errorMessage = new SalesForceSaveErrorMessage(results);
        if (!errorMessage.isSuccess()) {
            throw new ResourceException(errorMessage.errorMessage());
        }
    }

    /**
     * Checks for successful UpsertResult and throws an exception if it was not.
     *
     * @param results
     *            Results to check.
     * @throws ResourceException
     *             Raised if the message contains errors.
     */
    public static void throwIfUpsertNotSuccessful(final List<UpsertResult> results)
            throws ResourceException {
        // Same pattern as the save check, using SalesForceUpsertErrorMessage.
        final SalesForceUpsertErrorMessage errorMessage = new SalesForceUpsertErrorMessage(results);
        if (!errorMessage.isSuccess()) {
            throw new ResourceException(errorMessage.errorMessage());
        }
    }

    /**
     * Checks for successful DeleteResult and throws an exception if it was not.
     *
     * @param results
     *            Results to check.
     * @throws ResourceException
     *             Raised if the message contains errors.
     */
    public static void throwIfDeleteNotSuccessful(final List<DeleteResult> results)
            throws ResourceException {
        // Same pattern as the save check, using SalesForceDeleteErrorMessage.
        final SalesForceDeleteErrorMessage errorMessage = new SalesForceDeleteErrorMessage(results);
        if (!errorMessage.isSuccess()) {
            throw new ResourceException(errorMessage.errorMessage());
        }
    }
}
