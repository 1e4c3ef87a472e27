/*
 * Runs a message through a module to produce an optional response record, releases the module, and
 * answers whether a failure cause should be retried.
 */
package com.garletia.adapter.module;

import com.garletia.adapter.helper.IPILogger;
import com.garletia.adapter.ra.XIMessageRecordImpl;

import javax.resource.ResourceException;
import javax.resource.cci.InteractionSpec;
import javax.resource.cci.Record;

public interface PIModule {
	Record execute(InteractionSpec spec, XIMessageRecordImpl input, IPILogger logger) throws ResourceException;

	void dispose();

	boolean retryOn(Throwable cause);
}
