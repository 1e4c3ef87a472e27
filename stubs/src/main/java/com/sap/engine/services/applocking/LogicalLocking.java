/* Stand-in for the SAP PI Adapter Framework (the host), which cannot be had here: only what the adapter calls. */
package com.sap.engine.services.applocking;

import com.sap.engine.frame.core.locking.LockException;
import com.sap.engine.frame.core.locking.TechnicalLockException;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/** Logical locks on a name and an argument, in one lock table for the JVM. A held lock is refused at once. */
public class LogicalLocking {
	private static final Set<String> LOCKS = Collections.synchronizedSet(new HashSet<String>());

	public void lock(byte lifetime, String name, String argument, char mode, int timeout) throws LockException, TechnicalLockException {
		if (!LOCKS.add(name + "\n" + argument)) {
			throw new LockException(name + " is already locked on " + argument);
		}
	}

	public void unlock(byte lifetime, String name, String argument, char mode, boolean asynchronous) throws TechnicalLockException {
		LOCKS.remove(name + "\n" + argument);
	}
}
