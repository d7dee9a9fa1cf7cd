package emds.webservice.factory;

/**
 * A class cannot be served as a web service.
 */
public class WSException extends Exception {

	private static final long serialVersionUID = 1L;

	public WSException(String message) {
		super(message);
	}

	public WSException(String message, Throwable cause) {
		super(message, cause);
	}
}
