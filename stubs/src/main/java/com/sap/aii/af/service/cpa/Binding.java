/* Stand-in for the SAP PI Adapter Framework (the host), which cannot be had here: only what the adapter calls. */
package com.sap.aii.af.service.cpa;

/** The parties, services and interface that a channel's messages are sent with. */
public class Binding {
	private final String fromParty;
	private final String toParty;
	private final String fromService;
	private final String toService;
	private final String actionName;
	private final String actionNamespace;

	public Binding(String fromParty, String toParty, String fromService, String toService, String actionName, String actionNamespace) {
		this.fromParty = fromParty;
		this.toParty = toParty;
		this.fromService = fromService;
		this.toService = toService;
		this.actionName = actionName;
		this.actionNamespace = actionNamespace;
	}

	public String getFromParty() {
		return fromParty;
	}

	public String getToParty() {
		return toParty;
	}

	public String getFromService() {
		return fromService;
	}

	public String getToService() {
		return toService;
	}

	public String getActionName() {
		return actionName;
	}

	public String getActionNamespace() {
		return actionNamespace;
	}
}
