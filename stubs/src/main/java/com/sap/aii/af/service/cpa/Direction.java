/* Stand-in for the SAP PI Adapter Framework (the host), which cannot be had here: only what the adapter calls. */
package com.sap.aii.af.service.cpa;

/** INBOUND: a sender channel; OUTBOUND: a receiver channel. */
public enum Direction {
	INBOUND, OUTBOUND
}
