/* Stand-in for the SAP PI Adapter Framework (the host), which cannot be had here: only what the adapter calls. */
package com.sap.engine.interfaces.messaging.api;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class Payload {
	protected byte[] content = new byte[0];

	public byte[] getContent() {
		return content;
	}

	public InputStream getInputStream() {
		return new ByteArrayInputStream(content);
	}
}
