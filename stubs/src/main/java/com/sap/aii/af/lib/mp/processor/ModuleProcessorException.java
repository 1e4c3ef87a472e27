/* Stand-in for the SAP PI Adapter Framework (the host), which cannot be had here: only what the adapter calls. */
package com.sap.aii.af.lib.mp.processor;

public class ModuleProcessorException extends Exception {
	private static final long serialVersionUID = 1L;

	public ModuleProcessorException(String message) {
		super(message);
	}
}
