/* Stand-in for the SAP PI Adapter Framework (the host), which cannot be had here: only what the adapter calls. */
package com.sap.engine.interfaces.messaging.api.auditlog;

import com.sap.engine.interfaces.messaging.api.MessageKey;

import java.text.MessageFormat;

/** A message's audit log: prints one line an entry. */
public class AuditAccess {
	public void addAuditLogEntry(MessageKey key, AuditLogStatus status, String text, Object... parameters) {
		System.out.println("[audit] " + key + " " + status + ": " + MessageFormat.format(text, parameters));
	}
}
