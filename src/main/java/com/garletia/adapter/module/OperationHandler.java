/*
 * One named operation that turns parsed message parameters into response bytes, or null for none.
 */
package com.garletia.adapter.module;

import javax.resource.ResourceException;

import org.mule.api.MuleException;

public interface OperationHandler {
	String getOperationName();

	byte[] handle(PIMessageParameters messageParameters) throws MuleException, ResourceException;
}
