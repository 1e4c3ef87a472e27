/* Stand-in for the Salesforce connector's patched ConnectorConfig, which no served force-wsc has: it shadows force-wsc's own and holds only what is called. */
package com.sforce.ws;

import com.sforce.ws.transport.Transport;

/** Connection settings; the transport class that new connections use is set for the whole process. */
public class ConnectorConfig {
	private static Class<? extends Transport> defaultTransport;

	public static void setDefaultTransport(Class<? extends Transport> transport) {
		defaultTransport = transport;
	}

	/** A new transport of the default class, set up with this configuration. */
	public Transport createTransport() throws ConnectionException {
		if (defaultTransport == null) {
			throw new ConnectionException("No default transport set");
		}
		try {
			Transport transport = defaultTransport.newInstance();
			transport.setConfig(this);
			return transport;
		} catch (InstantiationException e) {
			throw new ConnectionException("Cannot create transport", e);
		} catch (IllegalAccessException e) {
			throw new ConnectionException("Cannot create transport", e);
		}
	}
}
