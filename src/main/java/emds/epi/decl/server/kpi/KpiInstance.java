package emds.epi.decl.server.kpi;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A KPI class with the values of its dimensions. Equal when class and dimension values are; the
 * extended dimensions derived from them (such as SCENARIO.NAME) do not count.
 */
public class KpiInstance {

    private final KpiClass kpiType;
    private final Set<KpiDimensionValue> dimension;
    private final Set<KpiDimensionValue> extendedDimensions;

    public KpiInstance(KpiClass kpiType, List<KpiDimensionValue> values) {
        this.kpiType = kpiType;
        this.dimension = new HashSet<KpiDimensionValue>(values);
        this.extendedDimensions = new HashSet<KpiDimensionValue>(values);
    }

    public KpiInstance(KpiClass kpiType, KpiDimensionValue... values) {
        this(kpiType, Arrays.asList(values));
    }

    public KpiClass getKpiType() {
        return kpiType;
    }

    public Set<KpiDimensionValue> getDimension() {
        return dimension;
    }

    /**
     * @return the value of the dimension, or null when the instance has none
     */
    public KpiDimensionValue getValue(String dimensionType) {
        for (KpiDimensionValue value : dimension) {
            if (dimensionType.equals(value.getBusDimensionType())) {
                return value;
            }
        }
        return null;
    }

    /**
     * @return the dimension values together with the values derived from them
     */
    public Set<KpiDimensionValue> getExtendedDimensions() {
        return extendedDimensions;
    }

    public void appendExtenedDimension(Set<KpiDimensionValue> values) {
        extendedDimensions.addAll(values);
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof KpiInstance)) {
            return false;
        }
        KpiInstance that = (KpiInstance) other;
        return kpiType == that.kpiType && dimension.equals(that.dimension);
    }

    @Override
    public int hashCode() {
        return System.identityHashCode(kpiType) * 31 + dimension.hashCode();
    }

    @Override
    public String toString() {
        return (kpiType == null ? null : kpiType.getIdentifier()) + dimension;
    }
}
