/*
 * Reports adapter status for one channel, which is fixed at construction, both to the platform's
 * channel monitoring and to a message's audit log. The channel direction is resolved once and
 * reused on every processing report. The message is mutable state: it can be supplied up front or
 * later through setPiMessage. Audit reporting needs it set, while processing reports accept it as
 * absent.
 */
package com.garletia.adapter.helper;

import com.sap.aii.af.service.administration.api.monitoring.ChannelDirection;
import com.sap.aii.af.service.administration.api.monitoring.MonitoringManager;
import com.sap.aii.af.service.administration.api.monitoring.MonitoringManagerFactory;
import com.sap.aii.af.service.administration.api.monitoring.ProcessContext;
import com.sap.aii.af.service.administration.api.monitoring.ProcessContextFactory;
import com.sap.aii.af.service.administration.api.monitoring.ProcessState;
import com.sap.aii.af.service.cpa.Channel;
import com.sap.aii.af.service.cpa.Direction;
import com.sap.engine.interfaces.messaging.api.Message;
import com.sap.engine.interfaces.messaging.api.PublicAPIAccessFactory;
import com.sap.engine.interfaces.messaging.api.auditlog.AuditAccess;
import com.sap.engine.interfaces.messaging.api.auditlog.AuditLogStatus;
import com.sap.engine.interfaces.messaging.api.exception.MessagingException;

public class PILogger implements IPILogger {
	private final Channel channel;
	private Message piMessage;
	/**
	 * Computed once from the channel. OUTBOUND maps to RECEIVER; any other direction, including
	 * null, maps to SENDER because equals on the constant then returns false.
	 */
	private final ChannelDirection channelDirection;
	
	public PILogger(Channel channel) {
		this.channel = channel;
		channelDirection = determineDirection(channel);
	}
	
	public PILogger(Channel channel, Message piMessage) {
		this.channel = channel;
		this.piMessage = piMessage;
		channelDirection = determineDirection(channel);
	}

	private ChannelDirection determineDirection(Channel channel) {
		return Direction.OUTBOUND.equals(channel.getDirection()) ? ChannelDirection.RECEIVER : ChannelDirection.SENDER;
	}
	
	public void setPiMessage(Message piMessage) {
		this.piMessage = piMessage;
	}

	public void reportProcessingStatus(ProcessState status, String message, Object... messageParameters) {
		MonitoringManager monitoringManager = MonitoringManagerFactory.getInstance().getMonitoringManager();
		// A new process context is built on every call from the current message and channel, so a
		// message set later through setPiMessage is used by the next report.
		ProcessContext processContext = ProcessContextFactory.getInstance().createProcessContext(ProcessContextFactory.getParamSet().message(piMessage).channel(channel));
		monitoringManager.reportProcessStatus(channel.getAdapterNamespace(), channel.getAdapterType(), channelDirection, status, message, messageParameters, processContext);
	}

	public void reportAuditStatus(AuditLogStatus status, String message, Object... messageParameters) {
		// Fails early with a clear message, since the audit entry below is keyed by the message's
		// key.
		if (piMessage==null) {
			throw new NullPointerException("piMessage has to be set to report to Audit log");
		}
		AuditAccess auditAccess = getAuditAccess();
		auditAccess.addAuditLogEntry(piMessage.getMessageKey(), status, message, messageParameters);
	}

	/**
	 * Wraps the checked MessagingException in an unchecked one so the reporting methods keep
	 * signatures without checked exceptions.
	 */
	private AuditAccess getAuditAccess() {
		try {
			return PublicAPIAccessFactory.getPublicAPIAccess().getAuditAccess();
		} catch (MessagingException e) {
			throw new RuntimeException("Audit access is not available", e);
		}
	}

	
}
