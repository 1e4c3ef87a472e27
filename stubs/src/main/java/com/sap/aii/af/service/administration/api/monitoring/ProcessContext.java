/* Stand-in for the SAP PI Adapter Framework (the host), which cannot be had here: only what the adapter calls. */
package com.sap.aii.af.service.administration.api.monitoring;

import com.sap.aii.af.service.cpa.Channel;
import com.sap.engine.interfaces.messaging.api.Message;

public class ProcessContext {
	private final Channel channel;
	private final Message message;

	ProcessContext(Channel channel, Message message) {
		this.channel = channel;
		this.message = message;
	}

	/** The channel, and the message id where there is a message. */
	@Override
	public String toString() {
		return channel.getObjectId() + (message == null ? "" : " " + message.getMessageId());
	}
}
