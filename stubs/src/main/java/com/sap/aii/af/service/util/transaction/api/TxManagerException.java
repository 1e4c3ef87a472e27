/* Stand-in for the SAP PI Adapter Framework (the host), which cannot be had here: only what the adapter calls. */
package com.sap.aii.af.service.util.transaction.api;

public class TxManagerException extends Exception {
	private static final long serialVersionUID = 1L;

	public TxManagerException(String message) {
		super(message);
	}
}
