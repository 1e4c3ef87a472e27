/* Stand-in for the SAP PI Adapter Framework (the host), which cannot be had here: only what the adapter calls. */
package com.sap.aii.af.lib.mp.processor;

public class ModuleProcessorFactory {
	private static final ModuleProcessor MODULE_PROCESSOR = new ModuleProcessor();

	public static ModuleProcessor getModuleProcessor(boolean local, int retries, long retryWait) throws ModuleProcessorException {
		return MODULE_PROCESSOR;
	}
}
