/* Stand-in for the SAP PI Adapter Framework (the host), which cannot be had here: only what the adapter calls. */
package com.sap.aii.af.service.administration.api.monitoring;

public enum ProcessState {
	OK, ERROR, FATAL
}
