/* Stand-in for the SAP PI Adapter Framework (the host), which cannot be had here: only what the adapter calls. */
package com.sap.aii.af.lib.mp.processor;

import com.sap.aii.af.lib.mp.module.ModuleData;
import com.sap.engine.interfaces.messaging.api.Message;

import java.io.IOException;

/** Hands a sender channel's message on to the Integration Server: here, it prints what it got. */
public class ModuleProcessor {
	public ModuleData process(String channelId, ModuleData moduleData) throws ModuleProcessorException {
		if (!(moduleData.getPrincipalData() instanceof Message)) {
			throw new ModuleProcessorException("No XI message in the module data");
		}
		Message message = (Message) moduleData.getPrincipalData();
		try {
			System.out.println("[integration server] " + channelId + " " + message.getAction().getName() + " "
					+ message.getDeliverySemantics() + " sequence " + message.getSequenceId() + ":\n"
					+ new String(message.getMainPayload().getContent(), "UTF-8"));
		} catch (IOException e) {
			throw new ModuleProcessorException(e.toString());
		}
		return moduleData;
	}
}
