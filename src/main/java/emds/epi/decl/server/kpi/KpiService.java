package emds.epi.decl.server.kpi;

import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.baseservices.Service;

import java.util.List;

/**
 * Key performance indicators ("KpiService"): counts business events per class and dimensions.
 */
public interface KpiService extends Service {

    BusinessEventHandle obtainHandle(String classId, KpiDimensionValue... dimValues) throws TechnicalException;

    List<KpiClass> getKpiClasses();

    KpiClass getKpiClass(String name) throws TechnicalException;

    List<KpiAbsolute> getSnapshot(List<KpiFilterCriteria> filterList) throws TechnicalException;

    List<KpiTimeLine> getTimeLine(List<KpiRangeFilter> filterList) throws TechnicalException;
}
