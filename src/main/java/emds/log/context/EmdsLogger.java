package emds.log.context;

import java.util.logging.Logger;

/**
 * The loggers of the scenarios: one per scenario id, below "emds.scenario".
 */
public class EmdsLogger {

    public static Logger getLogger(String scenarioId) {
        return Logger.getLogger("emds.scenario." + scenarioId);
    }
}
