package com.garletia.adapter.ra;

import com.sap.engine.interfaces.messaging.api.Action;
import com.sap.engine.interfaces.messaging.api.Message;
import com.sap.engine.interfaces.messaging.api.Party;
import com.sap.engine.interfaces.messaging.api.Service;

import javax.resource.ResourceException;

/**
 * Makes the XI messages that a sender channel's events become, from the names of the channel's
 * binding.
 */
public class XIMessageFactoryImpl {

	public Message createMessageRecord(String fromParty, String toParty, String fromService, String toService, String action, String actionNamespace)
			throws ResourceException {
		return new XIMessageRecordImpl(new Party(fromParty), new Party(toParty), new Service(fromService), new Service(toService),
				new Action(action, actionNamespace)).getXIMessage();
	}
}
