/* Stand-in for the SAP PI Adapter Framework (the host), which cannot be had here: only what the adapter calls. */
package com.sap.aii.af.service.util.transaction.api;

public class TxManager {
	public TxTicket beginTransaction() throws TxManagerException {
		return new TxTicket();
	}

	public void commit(TxTicket ticket) throws TxManagerException {
		close(ticket);
	}

	public void rollback(TxTicket ticket) throws TxManagerException {
		close(ticket);
	}

	private static void close(TxTicket ticket) throws TxManagerException {
		if (!ticket.open) {
			throw new TxManagerException("Transaction already ended");
		}
		ticket.open = false;
	}
}
