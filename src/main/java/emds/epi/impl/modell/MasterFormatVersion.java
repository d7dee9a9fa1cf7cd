package emds.epi.impl.modell;

/**
 * The version of the scenario archive format this server reads and writes.
 */
public class MasterFormatVersion {

    private static final int SCENARIO_FORMAT = 1;

    /**
     * @return the format a scenario must have before it is used; older ones are transformed
     */
    public static int getRequiredScenarioFormat() {
        return SCENARIO_FORMAT;
    }
}
