/* Stand-in for the SAP PI Adapter Framework (the host), which cannot be had here: only what the adapter calls. */
package com.sap.aii.af.lib.mp.module;

/** What passes through a module chain: its principal data is the XI message. */
public class ModuleData {
	private Object principalData;

	public Object getPrincipalData() {
		return principalData;
	}

	public void setPrincipalData(Object principalData) {
		this.principalData = principalData;
	}
}
