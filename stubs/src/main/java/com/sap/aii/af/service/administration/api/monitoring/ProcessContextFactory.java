/* Stand-in for the SAP PI Adapter Framework (the host), which cannot be had here: only what the adapter calls. */
package com.sap.aii.af.service.administration.api.monitoring;

import com.sap.aii.af.service.cpa.Channel;
import com.sap.engine.interfaces.messaging.api.Message;

public class ProcessContextFactory {
	private static final ProcessContextFactory INSTANCE = new ProcessContextFactory();

	/** What a process context is made of: the message (may be null) and the channel. */
	public static class ParamSet {
		private Channel channel;
		private Message message;

		public ParamSet message(Message message) {
			this.message = message;
			return this;
		}

		public ParamSet channel(Channel channel) {
			this.channel = channel;
			return this;
		}
	}

	public static ProcessContextFactory getInstance() {
		return INSTANCE;
	}

	public static ParamSet getParamSet() {
		return new ParamSet();
	}

	public ProcessContext createProcessContext(ParamSet paramSet) {
		return new ProcessContext(paramSet.channel, paramSet.message);
	}
}
