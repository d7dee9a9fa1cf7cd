package emds.epi.decl.server.kpi;

/**
 * A configured dimension of business events, such as NODE or SCENARIO.
 */
public class KpiDimensionType {

    private String identifier;
    private String description;

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
