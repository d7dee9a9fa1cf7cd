package emds.epi.decl.server.kpi;

import java.util.Set;

/**
 * A kind of business event that KPIs count, with the dimensions each of its events carries.
 */
public class BusinessEventType {

    private final String name;
    private final Set<KpiDimensionType> dimensions;
    private final String description;
    private final boolean internalOnly;

    /**
     * @param internalOnly true for an event type that is not offered to the alert server
     */
    public BusinessEventType(String name, Set<KpiDimensionType> dimensions, String description, boolean internalOnly) {
        this.name = name;
        this.dimensions = dimensions;
        this.description = description;
        this.internalOnly = internalOnly;
    }

    public String getName() {
        return name;
    }

    public Set<KpiDimensionType> getDimensions() {
        return dimensions;
    }

    public String getDescription() {
        return description;
    }

    public boolean isInternalOnly() {
        return internalOnly;
    }
}
