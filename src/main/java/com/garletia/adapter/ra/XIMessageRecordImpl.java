/*
 * Wraps one XI message in a CCI Record. The constructor builds the message through the Adapter
 * Framework's public message factory from parties, services and action, and getXIMessage hands
 * that message back. The record name and short description are only stored and returned.
 */
package com.garletia.adapter.ra;

import com.sap.engine.interfaces.messaging.api.Action;
import com.sap.engine.interfaces.messaging.api.Message;
import com.sap.engine.interfaces.messaging.api.Party;
import com.sap.engine.interfaces.messaging.api.PublicAPIAccessFactory;
import com.sap.engine.interfaces.messaging.api.Service;
import com.sap.engine.interfaces.messaging.api.exception.MessagingException;

import javax.resource.ResourceException;
import javax.resource.cci.Record;

/**
 * A CCI record that holds one XI message, made through the Adapter Framework's message factory.
 */
public class XIMessageRecordImpl implements Record {
	private static final long serialVersionUID = 1L;
	/**
	 * Because the field is transient, serialization leaves the message out, so a deserialized copy
	 * holds null here.
	 */
	private final transient Message message;
	private String recordName;
	private String recordShortDescription;

	public XIMessageRecordImpl(Party fromParty, Party toParty, Service fromService, Service toService, Action action) throws ResourceException {
		try {
			// A MessagingException from the factory becomes a ResourceException with the same
			// message and cause.
			message = PublicAPIAccessFactory.getPublicAPIAccess().getMessageFactory().createMessage(fromParty, toParty, fromService, toService, action);
		} catch (MessagingException e) {
			throw new ResourceException("Cannot create XI message: " + e.getMessage(), e);
		}
	}

	public Message getXIMessage() {
		return message;
	}

	public String getRecordName() {
		return recordName;
	}

	public void setRecordName(String recordName) {
		this.recordName = recordName;
	}

	public String getRecordShortDescription() {
		return recordShortDescription;
	}

	public void setRecordShortDescription(String recordShortDescription) {
		this.recordShortDescription = recordShortDescription;
	}

	/**
	 * The clone holds the same message.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		// Object.clone copies the fields shallowly; javax.resource.cci.Record extends Cloneable,
		// so this call does not throw.
		return super.clone();
	}
}
