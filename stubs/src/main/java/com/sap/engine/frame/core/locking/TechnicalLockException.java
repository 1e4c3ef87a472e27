/* Stand-in for the SAP PI Adapter Framework (the host), which cannot be had here: only what the adapter calls. */
package com.sap.engine.frame.core.locking;

public class TechnicalLockException extends Exception {
	private static final long serialVersionUID = 1L;

	public TechnicalLockException(String message) {
		super(message);
	}
}
