/*
 * Immutable, serializable pair of a dimension name and its value, compared by both parts, so it
 * can serve as a set element in KpiInstance and as a filter value in KpiFilterCriteria.
 */
package emds.epi.decl.server.kpi;

import java.io.Serializable;
import java.util.Objects;

/**
 * The value of one dimension of a KPI, such as NODE=node1. Equal when dimension and value are.
 */
public class KpiDimensionValue implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String dimension;
    private final String value;

    public KpiDimensionValue(String dimension, String value) {
        this.dimension = dimension;
        this.value = value;
    }

    public String getBusDimensionType() {
        return dimension;
    }

    public String getBusValue() {
        return value;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof KpiDimensionValue)) {
            return false;
        }
        KpiDimensionValue that = (KpiDimensionValue) other;
        // Objects.equals lets either part be null, so two values with a null dimension and a null
        // value are equal.
        return Objects.equals(dimension, that.dimension) && Objects.equals(value, that.value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(dimension, value);
    }

    @Override
    public String toString() {
        // Renders as dimension=value, for example NODE=node1, and prints null for a missing part.
        return dimension + "=" + value;
    }
}
