/* Stand-in for the SAP PI Adapter Framework (the host), which cannot be had here: only what the adapter calls. */
package com.sap.aii.af.service.administration.api.cpa;

import com.sap.aii.af.service.cpa.Binding;
import com.sap.aii.af.service.cpa.CPAException;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The CPA cache: the bindings of the channels that the host loaded. */
public class CPAFactory {
	private static final CPAFactory INSTANCE = new CPAFactory();
	private final LookupManager lookupManager = new LookupManager();

	public static class LookupManager {
		private final Map<String, Binding> bindings = new ConcurrentHashMap<String, Binding>();

		public void addBinding(String channelId, Binding binding) {
			bindings.put(channelId, binding);
		}

		public Binding getBindingByChannelId(String channelId) throws CPAException {
			Binding binding = bindings.get(channelId);
			if (binding == null) {
				throw new CPAException("No binding for channel " + channelId);
			}
			return binding;
		}
	}

	public static CPAFactory getInstance() {
		return INSTANCE;
	}

	public LookupManager getLookupManager() {
		return lookupManager;
	}
}
