package emds.epi.impl.expressionservice.xpath;

/**
 * A lexical error of an XPath expression: an illegal character or an unterminated literal.
 */
public class TokenMgrError extends Error {

	private static final long serialVersionUID = 1L;

	public TokenMgrError(String message) {
		super(message);
	}
}
