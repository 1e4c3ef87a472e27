/* Stand-in for the SAP PI Adapter Framework (the host), which cannot be had here: only what the adapter calls. */
package com.sap.engine.interfaces.messaging.api;

public class Service {
	private final String name;

	public Service(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
