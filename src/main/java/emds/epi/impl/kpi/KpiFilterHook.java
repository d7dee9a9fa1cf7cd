package emds.epi.impl.kpi;

import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.kpi.KpiFilterCriteria;

/**
 * Interface to apply to all kpis that match a kpiFilter
 * 
 * 
 */
public interface KpiFilterHook {
	/**
	 * Called once for each KPI source matching criteria, with the criterion that matched.
	 */
	void apply(KpiSourceAbsolute info, KpiFilterCriteria criteria) throws TechnicalException;
}
