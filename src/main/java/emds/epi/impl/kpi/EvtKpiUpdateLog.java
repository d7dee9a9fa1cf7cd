/*
 * Base for KPI update events: each holds the affected source and applies itself through process,
 * given the service and the persistence.
 */
package emds.epi.impl.kpi;

/**
 * Log event for kpi update events
 */
public abstract class EvtKpiUpdateLog {
	
	protected KpiSourceAbsolute source;
	
	public EvtKpiUpdateLog(KpiSourceAbsolute source) {
		this.source = source;
	}
	
	public KpiSourceAbsolute getSource() {
		return source;
	}
	
	public abstract void process(KpiServiceImpl kpiService, KPIPersistence persistence) throws Exception;
}
