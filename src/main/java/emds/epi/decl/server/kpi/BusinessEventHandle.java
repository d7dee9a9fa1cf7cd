package emds.epi.decl.server.kpi;

import java.util.Set;

/**
 * Counts the occurrences of a business event for one KPI instance.
 */
public interface BusinessEventHandle {

    void onEventOccured();

    void onEventOccured(long value);

    void onEventOccured(double value);

    BusinessEventType getEventType();

    Set<KpiDimensionValue> getExtendedDimensions();
}
