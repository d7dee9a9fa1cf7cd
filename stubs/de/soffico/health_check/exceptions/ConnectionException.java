// Small working replacement for the outside health-check engine (not available): the database of the
// database checks cannot be reached.
package de.soffico.health_check.exceptions;

public class ConnectionException extends Exception {

	private static final long serialVersionUID = 1L;

	public ConnectionException(String message, Throwable cause) {
		super(message, cause);
	}
}
