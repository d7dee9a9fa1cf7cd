package emds.epi.decl.server.kpi;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.baseservices.Service;

import java.util.List;

/**
 * Key performance indicators ("KpiService"): counts business events per class and dimensions.
 */
public interface KpiService extends Service {

    /**
     * @param eventType a configured business event type
     * @param dimValues one value for each dimension of the event type
     */
    BusinessEventHandle obtainHandle(String eventType, KpiDimensionValue... dimValues) throws EpiBaseException;

    void releaseHandle(BusinessEventHandle handle);

    List<KpiClass> getKpiClasses();

    KpiClass getKpiClass(String name) throws TechnicalException;

    List<KpiAbsolute> getSnapshot(List<KpiFilterCriteria> filterList) throws TechnicalException;

    List<KpiAbsolute> getSnapshot(KpiFilterCriteria filter) throws TechnicalException;

    List<KpiTimeLine> getTimeLine(List<KpiRangeFilter> filterList) throws TechnicalException;

    /**
     * Sets the KPI instance of the class to the given value, creating it when it is missing.
     */
    void initializeKPIInstance(String kpiClass, long initValue, KpiDimensionValue... dimValues) throws EpiBaseException;
}
