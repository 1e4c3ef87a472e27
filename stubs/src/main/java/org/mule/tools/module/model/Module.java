/* Stand-in for the Mule module tools, which no registry serves: only what the adapter calls. */
package org.mule.tools.module.model;

import org.mule.modules.salesforce.config.SalesforceModuleConnectionManager;
import org.mule.modules.salesforce.config.SalesforceModuleLifecycleAdapter;

/** A loaded connector with the credentials that its connections log in with. */
public class Module {
	private final SalesforceModuleLifecycleAdapter connector;
	private final SalesforceModuleConnectionManager connectionManager;
	private String username;
	private String password;
	private String securityToken;

	public Module(SalesforceModuleLifecycleAdapter connector, SalesforceModuleConnectionManager connectionManager) {
		this.connector = connector;
		this.connectionManager = connectionManager;
	}

	public SalesforceModuleLifecycleAdapter getConnector() {
		return connector;
	}

	public SalesforceModuleConnectionManager getConnectionManager() {
		return connectionManager;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getSecurityToken() {
		return securityToken;
	}

	public void setSecurityToken(String securityToken) {
		this.securityToken = securityToken;
	}
}
