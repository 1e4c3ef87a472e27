/* Stand-in for the SAP PI Adapter Framework (the host), which cannot be had here: only what the adapter calls. */
package com.sap.aii.af.lib.ra.cci;

import javax.resource.cci.InteractionSpec;

/** The function of an interaction: "Send" (asynchronous) or "Call" (synchronous). */
public class XIInteractionSpec implements InteractionSpec {
	private static final long serialVersionUID = 1L;
	private final String functionName;

	public XIInteractionSpec(String functionName) {
		this.functionName = functionName;
	}

	public String getFunctionName() {
		return functionName;
	}
}
