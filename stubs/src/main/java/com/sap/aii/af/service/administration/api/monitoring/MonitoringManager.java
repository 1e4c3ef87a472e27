/* Stand-in for the SAP PI Adapter Framework (the host), which cannot be had here: only what the adapter calls. */
package com.sap.aii.af.service.administration.api.monitoring;

import java.text.MessageFormat;

/** Channel monitoring: prints one line a report. */
public class MonitoringManager {
	public void reportProcessStatus(String adapterNamespace, String adapterType, ChannelDirection direction, ProcessState state,
			String text, Object[] parameters, ProcessContext context) {
		System.out.println("[monitoring] " + context + " " + direction + " " + state + ": "
				+ MessageFormat.format(text, parameters));
	}
}
