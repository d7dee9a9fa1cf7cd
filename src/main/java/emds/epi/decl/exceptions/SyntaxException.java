/*
 * Checked exception for syntax errors, with the same three constructors as its base;
 * canRepeatAction stays false as inherited.
 */
package emds.epi.decl.exceptions;

public class SyntaxException extends EpiBaseException {

    private static final long serialVersionUID = 1L;

    public SyntaxException(String message) {
        super(message);
    }

    public SyntaxException(Throwable cause) {
        super(cause);
    }

    public SyntaxException(String message, Throwable cause) {
        super(message, cause);
    }
}
