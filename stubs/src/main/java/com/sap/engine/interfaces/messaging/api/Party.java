/* Stand-in for the SAP PI Adapter Framework (the host), which cannot be had here: only what the adapter calls. */
package com.sap.engine.interfaces.messaging.api;

public class Party {
	private final String name;

	public Party(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
