/* Stand-in for the SAP PI Adapter Framework (the host), which cannot be had here: only what the adapter calls. */
package com.sap.engine.services.applocking;

import com.sap.engine.frame.core.locking.TechnicalLockException;

/** Bound in JNDI as "LogicalLockingFactory" by the host. */
public class LogicalLockingFactory {
	public LogicalLocking createLogicalLocking(String namespace, String description) throws TechnicalLockException {
		if (namespace == null) {
			throw new IllegalArgumentException("null namespace");
		}
		return new LogicalLocking();
	}
}
