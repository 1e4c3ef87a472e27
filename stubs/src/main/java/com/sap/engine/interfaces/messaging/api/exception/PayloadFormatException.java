/* Stand-in for the SAP PI Adapter Framework (the host), which cannot be had here: only what the adapter calls. */
package com.sap.engine.interfaces.messaging.api.exception;

public class PayloadFormatException extends MessagingException {
	private static final long serialVersionUID = 1L;

	public PayloadFormatException(String message) {
		super(message);
	}
}
