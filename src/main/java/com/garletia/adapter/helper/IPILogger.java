/*
 * Declares how adapter code reports: processing status to channel monitoring, audit entries tied
 * to a message, and which message later entries attach to.
 */
package com.garletia.adapter.helper;

import com.sap.aii.af.service.administration.api.monitoring.ProcessState;
import com.sap.engine.interfaces.messaging.api.Message;
import com.sap.engine.interfaces.messaging.api.auditlog.AuditLogStatus;

public interface IPILogger {

	public abstract void reportProcessingStatus(ProcessState status, String message, Object... messageParameters);
	public abstract void reportAuditStatus(AuditLogStatus status, String message, Object... messageParameters);
	public abstract void setPiMessage(Message piMessage);

}
