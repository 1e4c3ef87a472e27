/* Stand-in for the SAP PI Adapter Framework (the host), which cannot be had here: only what the adapter calls. */
package com.sap.engine.interfaces.messaging.api;

import com.sap.engine.interfaces.messaging.api.exception.InvalidParamException;
import com.sap.engine.interfaces.messaging.api.exception.PayloadFormatException;

import java.util.UUID;

/** An XI message: header, delivery semantics and a main payload. */
public class Message {
	private final String messageId = UUID.randomUUID().toString();
	private final Party fromParty;
	private final Party toParty;
	private final Service fromService;
	private final Service toService;
	private final Action action;
	private String refToMessageId;
	private DeliverySemantics deliverySemantics = DeliverySemantics.BestEffort;
	private String sequenceId;
	private Payload mainPayload;

	Message(Party fromParty, Party toParty, Service fromService, Service toService, Action action) {
		this.fromParty = fromParty;
		this.toParty = toParty;
		this.fromService = fromService;
		this.toService = toService;
		this.action = action;
	}

	public String getMessageId() {
		return messageId;
	}

	public MessageKey getMessageKey() {
		return new MessageKey(messageId);
	}

	public Party getFromParty() {
		return fromParty;
	}

	public Party getToParty() {
		return toParty;
	}

	public Service getFromService() {
		return fromService;
	}

	public Service getToService() {
		return toService;
	}

	public Action getAction() {
		return action;
	}

	public String getRefToMessageId() {
		return refToMessageId;
	}

	public void setRefToMessageId(String refToMessageId) {
		this.refToMessageId = refToMessageId;
	}

	public DeliverySemantics getDeliverySemantics() {
		return deliverySemantics;
	}

	public void setDeliverySemantics(DeliverySemantics deliverySemantics) throws InvalidParamException {
		if (deliverySemantics == null) {
			throw new InvalidParamException("null delivery semantics");
		}
		this.deliverySemantics = deliverySemantics;
	}

	public String getSequenceId() {
		return sequenceId;
	}

	public void setSequenceId(String sequenceId) {
		this.sequenceId = sequenceId;
	}

	public XMLPayload createXMLPayload() {
		return new XMLPayload();
	}

	public Payload getMainPayload() {
		return mainPayload;
	}

	public void setMainPayload(Payload payload) throws PayloadFormatException {
		if (!(payload instanceof XMLPayload)) {
			throw new PayloadFormatException("The main payload must be XML");
		}
		mainPayload = payload;
	}
}
