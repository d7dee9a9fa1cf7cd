/*
 * Checked exception for configuration failures; it keeps the inherited canRepeatAction, which
 * returns false, so the action is reported as not worth retrying.
 */
package emds.epi.decl.exceptions;

public class ConfigurationException extends EpiBaseException {

    private static final long serialVersionUID = 1L;

    public ConfigurationException(String message) {
        super(message);
    }

    public ConfigurationException(Throwable cause) {
        super(cause);
    }

    public ConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }
}
