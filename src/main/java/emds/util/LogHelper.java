/*
 * Logs error messages, with an optional cause, at level SEVERE to the "emds.runtime" logger.
 */
package emds.util;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Writes errors to the runtime log.
 */
public class LogHelper {

    /**
     * Shared by name with ResourceHelper and ClasspathResourceFinder.
     */
    private static final Logger logger = Logger.getLogger("emds.runtime");

    public static void logError(String message) {
        logger.severe(message);
    }

    public static void logError(String message, Throwable cause) {
        logger.log(Level.SEVERE, message, cause);
    }
}
