package emds.log.context;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.logging.LogManager;
import java.util.logging.Logger;

/**
 * The loggers of the scenarios: one per scenario id, below "emds.scenario".
 */
public class EmdsLogger {

    public static Logger getLogger(String scenarioId) {
        return Logger.getLogger("emds.scenario." + scenarioId);
    }

    /**
     * Adds the settings of a java.util.logging properties file (e.g. level and handlers of
     * "emds.scenario") to the running log configuration; settings it does not name stay.
     */
    public static void initScenarioLoging(String path) throws IOException {
        try (InputStream in = new FileInputStream(path)) {
            LogManager.getLogManager().updateConfiguration(in, key -> (oldValue, newValue) -> newValue == null ? oldValue : newValue);
        }
    }
}
