/* Stand-in for the SAP PI Adapter Framework (the host), which cannot be had here: only what the adapter calls. */
package com.sap.aii.af.service.administration.api.monitoring;

public class MonitoringManagerFactory {
	private static final MonitoringManagerFactory INSTANCE = new MonitoringManagerFactory();
	private final MonitoringManager monitoringManager = new MonitoringManager();

	public static MonitoringManagerFactory getInstance() {
		return INSTANCE;
	}

	public MonitoringManager getMonitoringManager() {
		return monitoringManager;
	}
}
