package emds.epi.decl.server.kpi;

import emds.epi.decl.exceptions.EpiBaseException;

import java.util.Set;

/**
 * Reports the events of one business event type with fixed dimension values to the KPIs that
 * count them.
 */
public interface BusinessEventHandle {

    void onEventOccured() throws EpiBaseException;

    void onEventOccured(long value) throws EpiBaseException;

    void onEventOccured(double value) throws EpiBaseException;

    BusinessEventType getEventType();

    /**
     * @return the dimension values with the values derived from them
     */
    Set<KpiDimensionValue> getExtendedDimensions();
}
