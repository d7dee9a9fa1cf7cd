// Small working replacement for the outside health-check engine (not available): a check list or
// setting that cannot be read.
package de.soffico.health_check.exceptions;

public class ConfigurationException extends Exception {

	private static final long serialVersionUID = 1L;

	public ConfigurationException(String message) {
		super(message);
	}

	public ConfigurationException(String message, Throwable cause) {
		super(message, cause);
	}
}
