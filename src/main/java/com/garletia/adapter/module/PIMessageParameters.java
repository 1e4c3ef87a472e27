package com.garletia.adapter.module;

import com.garletia.adapter.helper.IPILogger;

import org.w3c.dom.Document;

/**
 * What an OperationHandler gets of one message: its parsed payload, the channel's response root
 * element, and the logger bound to the message.
 */
public class PIMessageParameters {
	private final Document requestContent;
	private final String responseRootElementName;
	private final String responseRootElementNamespace;
	private final IPILogger logger;

	public PIMessageParameters(Document requestContent, String responseRootElementName, String responseRootElementNamespace, IPILogger logger) {
		this.requestContent = requestContent;
		this.responseRootElementName = responseRootElementName;
		this.responseRootElementNamespace = responseRootElementNamespace;
		this.logger = logger;
	}

	public Document getRequestContent() {
		return requestContent;
	}

	public String getResponseRootElementName() {
		return responseRootElementName;
	}

	public String getResponseRootElementNamespace() {
		return responseRootElementNamespace;
	}

	public IPILogger getLogger() {
		return logger;
	}
}
