package com.garletia.adapter.module;

import com.garletia.adapter.helper.ExceptionHelper;
import com.garletia.adapter.helper.IPILogger;
import com.sap.aii.af.service.administration.api.monitoring.ProcessState;

import org.mule.api.retry.RetryPolicy;
import org.mule.retry.PolicyStatus;

/**
 * Retries a failure that the module's retryOn accepts, at most MAX_RETRIES times with a fixed
 * wait, and reports each retry as processing status. Any other failure exhausts the policy at once.
 */
class DefaultRetryPolicy implements RetryPolicy {
	private static final int MAX_RETRIES = 3;
	private static final long RETRY_WAIT_MILLISECONDS = 1000L;
	private final PIModule module;
	private final IPILogger logger;
	private int retries;

	public DefaultRetryPolicy(PIModule module, IPILogger logger) {
		this.module = module;
		this.logger = logger;
	}

	@Override
	public PolicyStatus applyPolicy(Throwable cause) {
		if (retries >= MAX_RETRIES || !module.retryOn(cause)) {
			return PolicyStatus.policyExhausted(cause);
		}
		retries++;
		logger.reportProcessingStatus(ProcessState.OK, "Retry {0} of {1} after: {2}", retries, MAX_RETRIES,
				ExceptionHelper.extractRootCauseMessage(cause));
		try {
			Thread.sleep(RETRY_WAIT_MILLISECONDS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return PolicyStatus.policyExhausted(e);
		}
		return PolicyStatus.policyOk();
	}
}
