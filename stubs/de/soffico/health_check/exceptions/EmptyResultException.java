// Small working replacement for the outside health-check engine (not available): a query that should
// give a row gave none.
package de.soffico.health_check.exceptions;

public class EmptyResultException extends Exception {

	private static final long serialVersionUID = 1L;

	public EmptyResultException(String message) {
		super(message);
	}
}
