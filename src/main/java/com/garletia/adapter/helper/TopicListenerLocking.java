/*
 * Takes and releases an exclusive logical lock from the server's application-locking service, one
 * per channel. The lock name is constant and the argument comes from the channel's object id, so
 * acquireLock and unlock compute the same pair for the same channel. Each call obtains a fresh
 * locking object through a JNDI lookup in getLocking. A LockException comes back as false, while
 * setup and technical failures surface as unchecked exceptions.
 */
package com.garletia.adapter.helper;

import com.sap.aii.af.service.cpa.Channel;
import com.sap.engine.frame.core.locking.LockException;
import com.sap.engine.frame.core.locking.TechnicalLockException;
import com.sap.engine.services.applocking.LogicalLocking;
import com.sap.engine.services.applocking.LogicalLockingFactory;
import com.sap.tc.logging.Location;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.resource.ResourceException;

import org.mule.util.StringUtils;

public class TopicListenerLocking {
	private final static Location			LOCATION				= Location.getLocation(TopicListenerLocking.class);
	private	final static String				LOCK_NAMESPACE			= "Mule";
	private final static String				LOCK_NAME	  			= LOCK_NAMESPACE + "/" + "SalesforceTopic";
	private final static String 			LOCK_DESCRIPTION  	  	= "Mule Adapter lock";																			
	private final Channel				channel;

	public TopicListenerLocking(Channel channel) {
		this.channel = channel;
	}

	/**
	 * Returns true when the lock call succeeds and false when it throws LockException; other lock
	 * errors do not return and are rethrown as UnsupportedOperationException naming the lock and
	 * argument.
	 */
	public boolean acquireLock() throws ResourceException {
		final String SIGNATURE = "acquireLock()";
		LOCATION.entering(SIGNATURE);
		boolean ret;
		LogicalLocking locking = getLocking();
		String argument = extractLockArgument();

		try {
			locking.lock((byte)2, LOCK_NAME, argument, 'X', 10000);
			ret = true;
		} catch (LockException le) {
			LOCATION.catching(SIGNATURE, le);
			ret = false;
		} catch (TechnicalLockException e) {
			LOCATION.catching(SIGNATURE, e);
			throw new UnsupportedOperationException("Cannot create logical lock " + LOCK_NAME + " on argument " + argument + ": " + e);
		} catch (IllegalArgumentException e) {
			LOCATION.catching(SIGNATURE, e);
			throw new UnsupportedOperationException("Cannot create logical lock " + LOCK_NAME + " on argument " + argument + ": " + e);
		}
		LOCATION.exiting(SIGNATURE, ret);
		return ret;
	}

	public void unlock() {
		final String SIGNATURE = " unlock()";
		LOCATION.entering(SIGNATURE);
		String argument = extractLockArgument();
		LogicalLocking locking = getLocking();
		try {
			// Passes the same name, argument and mode character as acquireLock. Technical and
			// argument errors are only traced, so unlock does not throw for them.
			locking.unlock((byte)2, LOCK_NAME, argument, 'X', false);
		} catch (TechnicalLockException e) {
			LOCATION.catching(SIGNATURE, e);
		} catch (IllegalArgumentException e) {
			LOCATION.catching(SIGNATURE, e);
		}
		LOCATION.exiting(SIGNATURE);
	}

	/**
	 * Shortens the object id to at most 150 characters. For example, a 200-character id becomes
	 * its first 147 characters followed by "...", while shorter ids are used as they are.
	 */
	private String extractLockArgument() {
		return StringUtils.abbreviate(channel.getObjectId(), 150);
	}
	
	private static LogicalLocking getLocking() {
		final String SIGNATURE = "getLocking()";
		// The context class loader is switched to this class's loader for the JNDI lookup and
		// restored in finally. The calling thread therefore gets its own loader back even when the
		// lookup or factory call fails.
		ClassLoader oldClassLoader = Thread.currentThread().getContextClassLoader();
		Thread.currentThread().setContextClassLoader(TopicListenerLocking.class.getClassLoader());
		try {
			LogicalLockingFactory factory = (LogicalLockingFactory)new InitialContext().lookup("LogicalLockingFactory");
			return factory.createLogicalLocking(LOCK_NAMESPACE, LOCK_DESCRIPTION);
		} catch (NamingException e) {
			LOCATION.catching(SIGNATURE, e);
			throw new RuntimeException("Cannot find applocking in JNDI");
		} catch (TechnicalLockException tle) {
			LOCATION.catching(SIGNATURE, tle);
			throw new UnsupportedOperationException("Cannot set up logical locking: "+tle);
		} catch (IllegalArgumentException iae) {
			LOCATION.catching(SIGNATURE, iae);
			throw new UnsupportedOperationException("Cannot set up logical locking:" + iae);
		} finally {
			Thread.currentThread().setContextClassLoader(oldClassLoader);
		}
	}

}
