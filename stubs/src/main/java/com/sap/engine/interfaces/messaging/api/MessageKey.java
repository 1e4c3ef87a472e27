/* Stand-in for the SAP PI Adapter Framework (the host), which cannot be had here: only what the adapter calls. */
package com.sap.engine.interfaces.messaging.api;

public class MessageKey {
	private final String messageId;

	MessageKey(String messageId) {
		this.messageId = messageId;
	}

	@Override
	public String toString() {
		return messageId;
	}
}
