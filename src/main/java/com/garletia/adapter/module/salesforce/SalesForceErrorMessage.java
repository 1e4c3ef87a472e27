package com.garletia.adapter.module.salesforce;

import com.sforce.soap.partner.Error;

import java.util.List;

/**
 * Tells whether every record of a Salesforce call succeeded, and describes each one that did not.
 *
 * @param <T>
 *            result type of one record
 */
abstract class SalesForceErrorMessage<T> {

    private final List<T> results;

    protected SalesForceErrorMessage(final List<T> results) {
        this.results = results;
    }

    protected abstract boolean isSuccess(T result);

    protected abstract String getId(T result);

    protected abstract Error[] getErrors(T result);

    /**
     * @return true when every record succeeded
     */
    public final boolean isSuccess() {
        for (final T result : results) {
            if (!isSuccess(result)) {
                return false;
            }
        }
        return true;
    }

    /**
     * One line a failed record, with its position, id and each error's status code and message,
     * e.g. "record 2 (null): REQUIRED_FIELD_MISSING: Required fields are missing: [Name]".
     *
     * @return the description of the failed records
     */
    public final String errorMessage() {
        final StringBuilder builder = new StringBuilder();
        for (int i = 0; i < results.size(); i++) {
            final T result = results.get(i);
            if (!isSuccess(result)) {
                builder.append("record ").append(i + 1).append(" (").append(getId(result)).append("):");
                for (final Error error : getErrors(result)) {
                    builder.append(' ').append(error.getStatusCode()).append(": ").append(error.getMessage()).append(';');
                }
                builder.append('\n');
            }
        }
        return builder.toString();
    }
}
