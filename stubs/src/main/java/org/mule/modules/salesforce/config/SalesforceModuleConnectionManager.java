/* Stand-in for Mule's Salesforce connector and a Salesforce org, neither of which can be had here: one in-memory org for the JVM. */
package org.mule.modules.salesforce.config;

import com.sforce.soap.partner.fault.ExceptionCode;
import com.sforce.soap.partner.fault.LoginFault;

import java.util.Map;

/** Logs the module's connection in on its first use. */
public class SalesforceModuleConnectionManager {
	private boolean loggedIn;

	public synchronized void connect(String username, String password, String securityToken, Map<String, Object> parameters) throws LoginFault {
		if (loggedIn) {
			return;
		}
		if (username == null || username.isEmpty() || password == null || password.isEmpty()) {
			throw SalesforceOrg.fault(new LoginFault(), ExceptionCode.INVALID_LOGIN, "Invalid username, password, security token; or user locked out.");
		}
		Object proxyHost = parameters.get("proxyHost");
		System.out.println("[salesforce] " + username + " logged in" + (proxyHost == null ? "" : " through proxy " + proxyHost + ":" + parameters.get("proxyPort")));
		loggedIn = true;
	}
}
