package com.calnolio.healthcheck.exception;

import org.jetbrains.annotations.NotNull;

/**
 * Exception container class to easily check all healthcheck related operations and transport delayed nature of
 * exception processing
 */
@SuppressWarnings("serial")
public class HealthCheckException extends RuntimeException {

	/**
	 * Instantiate exception
	 *
	 * @param   cause                       original cause for exception being thrown
	 */
	public HealthCheckException(@NotNull Throwable cause) {
		// Unchecked, so handling can be deferred to callers; the original exception stays
		// reachable through getCause().
		super(cause);
	}
}
