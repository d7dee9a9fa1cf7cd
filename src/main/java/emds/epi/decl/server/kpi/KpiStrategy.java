package emds.epi.decl.server.kpi;

import java.util.List;

/**
 * How a KPI class counts: creates its values, changes them on events and merges them.
 */
public interface KpiStrategy {

    /**
     * @return long.class, double.class or null for a value that counts occurrences only
     */
    Class<?> getValueType();

    KpiValue createValue();

    void onEventOccured(KpiValue value);

    void onEventOccured(KpiValue value, long amount);

    void onEventOccured(KpiValue value, double amount);

    /**
     * Merges source into target.
     */
    void mixIn(KpiValue target, KpiValue source);

    /**
     * Completes a merged value, such as dividing a sum by the count.
     */
    void finalizeValue(KpiValue value);

    boolean supportsGrouping();

    /**
     * Recomputes the absolute value from the snapshots of the time line when a new period starts.
     */
    void oWindowsShifted(KpiValue absoluteValue, List<KpiSnapshot> snapshots);
}
