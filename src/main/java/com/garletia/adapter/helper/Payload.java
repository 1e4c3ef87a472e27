/*
 * Wraps raw bytes in an XML payload and installs it as the main payload of a given message.
 */
package com.garletia.adapter.helper;

import com.sap.engine.interfaces.messaging.api.Message;
import com.sap.engine.interfaces.messaging.api.XMLPayload;
import com.sap.engine.interfaces.messaging.api.exception.InvalidParamException;
import com.sap.engine.interfaces.messaging.api.exception.PayloadFormatException;

public final class Payload {

	private Payload() {
	}

	/**
	 * The content becomes the message's main payload, as XML.
	 */
	public static void populateMessage(Message message, byte[] content) throws InvalidParamException, PayloadFormatException {
		// The payload is created by the same message it is then set on, and its content is filled
		// in before it becomes the main payload.
		XMLPayload payload = message.createXMLPayload();
		payload.setContent(content);
		message.setMainPayload(payload);
	}
}
