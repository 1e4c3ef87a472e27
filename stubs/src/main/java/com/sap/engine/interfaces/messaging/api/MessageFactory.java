/* Stand-in for the SAP PI Adapter Framework (the host), which cannot be had here: only what the adapter calls. */
package com.sap.engine.interfaces.messaging.api;

public class MessageFactory {
	public Message createMessage(Party fromParty, Party toParty, Service fromService, Service toService, Action action) {
		return new Message(fromParty, toParty, fromService, toService, action);
	}
}
