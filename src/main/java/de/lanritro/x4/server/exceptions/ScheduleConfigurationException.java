/*
 * Unchecked exception with the four standard constructors, so callers need not declare it; message
 * and cause pass straight to RuntimeException.
 */
package de.lanritro.x4.server.exceptions;

public class ScheduleConfigurationException extends RuntimeException {
	private static final long serialVersionUID = 8155151328063278025L;

	public ScheduleConfigurationException() {
	}

	public ScheduleConfigurationException(String message, Throwable cause) {
		super(message, cause);
	}

	public ScheduleConfigurationException(String message) {
		super(message);
	}

	public ScheduleConfigurationException(Throwable cause) {
		super(cause);
	}
}
