/* Stand-in for the SAP PI Adapter Framework (the host), which cannot be had here: only what the adapter calls. */
package com.sap.engine.interfaces.messaging.api;

import com.sap.engine.interfaces.messaging.api.exception.MessagingException;

public class PublicAPIAccessFactory {
	private static final PublicAPIAccess PUBLIC_API_ACCESS = new PublicAPIAccess();

	public static PublicAPIAccess getPublicAPIAccess() throws MessagingException {
		return PUBLIC_API_ACCESS;
	}
}
