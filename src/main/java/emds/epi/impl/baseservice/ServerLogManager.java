package emds.epi.impl.baseservice;

import java.util.logging.LogManager;

/**
 * The log manager of the server process. The JVM resets logging in a shutdown hook of its own, at
 * the same time as the server stops its services in its hook; this manager keeps the handlers
 * during the JVM's shutdown, so that the stop is logged to the end.
 */
public class ServerLogManager extends LogManager {

    @Override
    public void reset() {
        Thread probe = new Thread();
        try {
            Runtime.getRuntime().addShutdownHook(probe);
        } catch (IllegalStateException shuttingDown) {
            return;
        }
        Runtime.getRuntime().removeShutdownHook(probe);
        super.reset();
    }
}
