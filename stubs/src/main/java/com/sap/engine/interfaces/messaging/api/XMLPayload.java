/* Stand-in for the SAP PI Adapter Framework (the host), which cannot be had here: only what the adapter calls. */
package com.sap.engine.interfaces.messaging.api;

import com.sap.engine.interfaces.messaging.api.exception.InvalidParamException;

public class XMLPayload extends Payload {
	public void setContent(byte[] content) throws InvalidParamException {
		if (content == null) {
			throw new InvalidParamException("null content");
		}
		this.content = content;
	}
}
