/* Stand-in for the SAP PI Adapter Framework (the host), which cannot be had here: only what the adapter calls. */
package com.sap.aii.af.service.util.transaction.api;

/** One transaction, open until it is committed or rolled back. */
public class TxTicket {
	boolean open = true;
}
