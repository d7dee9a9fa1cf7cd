package emds.epi.impl.expressionservice;

/**
 * A syntax error found by the XPath parser.
 */
public class ParseException extends Exception {

	private static final long serialVersionUID = 1L;

	public ParseException(String message) {
		super(message);
	}
}
