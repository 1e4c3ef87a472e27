/* Stand-in for the SAP PI Adapter Framework (the host), which cannot be had here: only what the adapter calls. */
package com.sap.engine.interfaces.messaging.api;

import com.sap.engine.interfaces.messaging.api.auditlog.AuditAccess;

public class PublicAPIAccess {
	private final AuditAccess auditAccess = new AuditAccess();
	private final MessageFactory messageFactory = new MessageFactory();

	public AuditAccess getAuditAccess() {
		return auditAccess;
	}

	public MessageFactory getMessageFactory() {
		return messageFactory;
	}
}
