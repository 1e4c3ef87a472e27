/* Stand-in for the Mule module tools, which no registry serves: only what the adapter calls. */
package org.mule.tools.module.loader;

import org.mule.modules.salesforce.config.SalesforceModuleConnectionManager;
import org.mule.modules.salesforce.config.SalesforceModuleLifecycleAdapter;
import org.mule.tools.module.model.Module;

public class Loader {
	public Module load(SalesforceModuleLifecycleAdapter lifecycleAdapter, SalesforceModuleConnectionManager connectionManager) {
		return new Module(lifecycleAdapter, connectionManager);
	}
}
