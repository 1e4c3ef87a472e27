/* Stand-in for the SAP PI Adapter Framework (the host), which cannot be had here: only what the adapter calls. */
package com.sap.aii.af.service.administration.api.cpa;

import com.sap.aii.af.service.cpa.CPAException;

public class CPAChannelStoppedException extends CPAException {
	private static final long serialVersionUID = 1L;

	public CPAChannelStoppedException(String message) {
		super(message);
	}
}
