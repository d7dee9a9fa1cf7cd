package emds.epi.impl.serverstate;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Collects the messages of one start, stop or deployment run; each is logged as it comes.
 */
public class DeploymentManager {

    private static final Logger logger = Logger.getLogger("emds.runtime.deployment");

    /**
     * Levels of the entries.
     */
    public static final int INFO = 1;
    public static final int WARNING = 2;
    public static final int ERROR = 3;


    public void addEntry(int level, String source, String message) {
        String entry = source + ": " + message;
        logger.log(level >= ERROR ? Level.SEVERE : level == WARNING ? Level.WARNING : Level.INFO, entry);
    }

}
