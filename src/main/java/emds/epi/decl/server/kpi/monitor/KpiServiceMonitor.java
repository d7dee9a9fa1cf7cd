package emds.epi.decl.server.kpi.monitor;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.baseservices.Service;
import emds.epi.decl.server.kpi.monitor.data.KpiAbsoluteValue;
import emds.epi.decl.server.kpi.monitor.data.KpiClassData;
import emds.epi.decl.server.kpi.monitor.data.KpiFilter;
import emds.epi.decl.server.kpi.monitor.data.KpiTimeLineData;

import java.util.List;

/**
 * The monitor's view of the KPI service ("KpiServiceMonitor").
 */
public interface KpiServiceMonitor extends Service {

    List<KpiClassData> getBusinessEventClasses() throws EpiBaseException;

    KpiClassData getEventClass(String name) throws EpiBaseException;

    List<KpiAbsoluteValue> getSnapshot(List<KpiFilter> filterList) throws EpiBaseException;

    List<KpiTimeLineData> getTimeLine(List<KpiFilter> filterList) throws EpiBaseException;

    /**
     * Reports the given numbers of TEST.KPI events for two test nodes.
     */
    void reportTestKpi(int sizeA, int sizeB) throws EpiBaseException;
}
