package emds.epi.impl.util;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Quiet closing of resources.
 */
public class ResourceHelper {

    private static final Logger logger = Logger.getLogger("emds.runtime");

    /**
     * Closes the resource; null is passed over and a failure is only logged.
     */
    public static void close(AutoCloseable resource) {
        if (resource == null) {
            return;
        }
        try {
            resource.close();
        } catch (Exception e) {
            logger.log(Level.FINE, "Failed to close " + resource.getClass().getName(), e);
        }
    }
}
