package emds.epi.decl.exceptions;

/**
 * A technical failure (database, IO, an outside system). Callers pass a flag that tells whether
 * the failure is critical; nothing reads it.
 */
public class TechnicalException extends EpiBaseException {

    private static final long serialVersionUID = 1L;

    public TechnicalException(String message, boolean critical) {
        super(message);
    }

    public TechnicalException(Throwable cause, boolean critical) {
        super(cause);
    }

    public TechnicalException(String message, Throwable cause, boolean critical) {
        super(message, cause);
    }
}
