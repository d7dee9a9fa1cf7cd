package emds.epi.decl.exceptions;

/**
 * Common base type of all checked exceptions of the server.
 */
public class EpiBaseException extends Exception {

    private static final long serialVersionUID = 1L;

    public EpiBaseException(String message) {
        super(message);
    }

    public EpiBaseException(Throwable cause) {
        super(cause);
    }

    public EpiBaseException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * @return whether the failed action may succeed when tried again
     */
    public boolean canRepeatAction() {
        return false;
    }
}
