/* Stand-in for the SAP PI Adapter Framework (the host), which cannot be had here: only what the adapter calls. */
package com.sap.tc.logging;

import java.text.MessageFormat;
import java.util.logging.Level;
import java.util.logging.Logger;

/** SAP's trace location, written to java.util.logging. */
public class Location {
	private final Logger logger;

	private Location(String name) {
		logger = Logger.getLogger(name);
	}

	public static Location getLocation(Class<?> type) {
		return new Location(type.getName());
	}

	public static Location getLocation(String name) {
		return new Location(name);
	}

	/**
	 * Arguments are ignored here; SAP's Location traces them too.
	 */
	public void entering(String signature, Object... arguments) {
		logger.log(Level.FINER, "entering {0}", signature);
	}

	public void exiting(String signature) {
		logger.log(Level.FINER, "exiting {0}", signature);
	}

	public void exiting(String signature, Object result) {
		logger.log(Level.FINER, "exiting {0}: {1}", new Object[] { signature, result });
	}

	public void catching(String signature, Throwable throwable) {
		logger.log(Level.FINE, "caught in " + signature, throwable);
	}

	public void throwing(String signature, Throwable throwable) {
		logger.log(Level.FINE, "thrown in " + signature, throwable);
	}

	public void throwing(Throwable throwable) {
		logger.log(Level.FINE, "thrown", throwable);
	}

	public void warningT(String text, Object... arguments) {
		logger.warning(MessageFormat.format(text, arguments));
	}

	public void debugT(String text) {
		logger.fine(text);
	}

	/**
	 * Severity is ignored and FINE is always used; SAP's Location traces at the severity given.
	 */
	public void traceThrowableT(int severity, String text, Throwable throwable) {
		logger.log(Level.FINE, text, throwable);
	}
}
