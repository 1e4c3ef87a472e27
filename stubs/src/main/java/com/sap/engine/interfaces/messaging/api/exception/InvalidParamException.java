/* Stand-in for the SAP PI Adapter Framework (the host), which cannot be had here: only what the adapter calls. */
package com.sap.engine.interfaces.messaging.api.exception;

public class InvalidParamException extends MessagingException {
	private static final long serialVersionUID = 1L;

	public InvalidParamException(String message) {
		super(message);
	}
}
