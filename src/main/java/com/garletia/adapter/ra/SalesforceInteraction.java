package com.garletia.adapter.ra;

import com.garletia.adapter.helper.PILogger;
import com.garletia.adapter.module.PIModule;
import com.sap.aii.af.service.cpa.Channel;

import javax.resource.NotSupportedException;
import javax.resource.ResourceException;
import javax.resource.cci.Connection;
import javax.resource.cci.Interaction;
import javax.resource.cci.InteractionSpec;
import javax.resource.cci.Record;
import javax.resource.cci.ResourceWarning;

/**
 * Runs a receiver channel's messages through the channel's module. Send answers null, Call the
 * response record.
 */
public class SalesforceInteraction implements Interaction {
	private final Channel channel;
	private final PIModule module;

	public SalesforceInteraction(Channel channel, PIModule module) {
		this.channel = channel;
		this.module = module;
	}

	public Record execute(InteractionSpec spec, Record record) throws ResourceException {
		XIMessageRecordImpl input = (XIMessageRecordImpl) record;
		return module.execute(spec, input, new PILogger(channel, input.getXIMessage()));
	}

	public boolean execute(InteractionSpec spec, Record input, Record output) throws ResourceException {
		throw new NotSupportedException("Only execute(InteractionSpec, Record) is supported");
	}

	/**
	 * The interaction is handed out by the adapter, not through a CCI connection.
	 */
	public Connection getConnection() {
		return null;
	}

	public void close() {
	}

	public ResourceWarning getWarnings() {
		return null;
	}

	public void clearWarnings() {
	}
}
