/*
 * Checked exception a destination service raises when a destination is missing or configuring it
 * fails; it carries a message and optionally the cause.
 */
package com.sap.security.destinations;

/**
 * Thrown by a destination service when a destination is not found, or an error occurs while
 * configuring it.
 */
public class ConfigurationException extends Exception {

	private static final long serialVersionUID = 1L;

	public ConfigurationException(String message) {
		super(message);
	}

	public ConfigurationException(String message, Throwable cause) {
		super(message, cause);
	}

}
