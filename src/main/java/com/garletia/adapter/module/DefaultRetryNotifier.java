/*
 * Reports each failed retry of a Mule operation to channel monitoring as FATAL with a root cause
 * message and traces the full exception; successful retries are not reported.
 */
package com.garletia.adapter.module;

import com.garletia.adapter.helper.ExceptionHelper;
import com.garletia.adapter.helper.IPILogger;
import com.sap.aii.af.service.administration.api.monitoring.ProcessState;
import com.sap.tc.logging.Location;

import org.mule.api.retry.RetryContext;
import org.mule.api.retry.RetryNotifier;

class DefaultRetryNotifier implements RetryNotifier {
	private final Location location = Location.getLocation(DefaultRetryNotifier.class);
	private final IPILogger logger;

	public DefaultRetryNotifier(IPILogger logger) {
		this.logger = logger;
	}

	@Override
	public void onSuccess(RetryContext context) {
	}

	@Override
	public void onFailure(RetryContext context, Throwable e) {
		// The extracted root cause message fills the {0} placeholder in the status text.
		logger.reportProcessingStatus(ProcessState.FATAL, "Retry failure notification: {0}", ExceptionHelper.extractRootCauseMessage(e));
		location.traceThrowableT(2, "Got failure", e);
	}

}
