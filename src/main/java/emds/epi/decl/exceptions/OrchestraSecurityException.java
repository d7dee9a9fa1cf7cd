/*
 * Checked exception for security failures, built from a message, a cause or both; it keeps the
 * base class's canRepeatAction, which answers false.
 */
package emds.epi.decl.exceptions;

public class OrchestraSecurityException extends EpiBaseException {

    private static final long serialVersionUID = 1L;

    public OrchestraSecurityException(String message) {
        super(message);
    }

    public OrchestraSecurityException(Throwable cause) {
        super(cause);
    }

    public OrchestraSecurityException(String message, Throwable cause) {
        super(message, cause);
    }
}
