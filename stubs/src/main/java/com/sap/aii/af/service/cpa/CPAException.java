/* Stand-in for the SAP PI Adapter Framework (the host), which cannot be had here: only what the adapter calls. */
package com.sap.aii.af.service.cpa;

public class CPAException extends Exception {
	private static final long serialVersionUID = 1L;

	public CPAException(String message) {
		super(message);
	}
}
