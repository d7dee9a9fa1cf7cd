package emds.epi.decl.server.deployment.data;

/**
 * The deployed version of a scenario.
 */
public class ScenarioInfoData {

    private final String versionTag;

    public ScenarioInfoData(String versionTag) {
        this.versionTag = versionTag;
    }

    public String getVersionTag() {
        return versionTag;
    }
}
