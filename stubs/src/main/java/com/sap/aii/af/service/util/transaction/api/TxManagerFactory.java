/* Stand-in for the SAP PI Adapter Framework (the host), which cannot be had here: only what the adapter calls. */
package com.sap.aii.af.service.util.transaction.api;

public class TxManagerFactory {
	private static final TxManagerFactory INSTANCE = new TxManagerFactory();
	private final TxManager txManager = new TxManager();

	public static TxManagerFactory getInstance() {
		return INSTANCE;
	}

	public TxManager getTxManager() {
		return txManager;
	}
}
