package com.garletia.adapter.helper;

public final class ExceptionHelper {

	private ExceptionHelper() {
	}

	/**
	 * The message of the deepest cause. A cause without a message, such as a Salesforce fault,
	 * gives its text instead.
	 */
	public static String extractRootCauseMessage(Throwable throwable) {
		Throwable rootCause = throwable;
		while (rootCause.getCause() != null && rootCause.getCause() != rootCause) {
			rootCause = rootCause.getCause();
		}
		return rootCause.getMessage() != null ? rootCause.getMessage() : rootCause.toString();
	}
}
