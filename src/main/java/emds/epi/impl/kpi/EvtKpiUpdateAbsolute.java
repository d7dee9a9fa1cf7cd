/*
 * Log event recording that a source's absolute value changed.
 */
package emds.epi.impl.kpi;

import emds.epi.decl.exceptions.EpiBaseException;

public class EvtKpiUpdateAbsolute extends EvtKpiUpdateLog {

	public EvtKpiUpdateAbsolute(KpiSourceAbsolute source) {
		super(source);
	}
	
	public KpiSourceAbsolute getSource() {
		return source;
	}
	
	@Override
	public boolean equals(Object arg0) {
		if(!(arg0 instanceof EvtKpiUpdateAbsolute))
			return false;
		
		EvtKpiUpdateAbsolute other = (EvtKpiUpdateAbsolute) arg0;
		// Two update events for the same source object are equal, whatever else differs between
		// them.
		return source == other.source;
	}

	@Override
	public int hashCode() {
		return source.hashCode();
	}
	
	@Override
	public void process(KpiServiceImpl kpiService, KPIPersistence persistence) throws EpiBaseException {
		// The service is notified before persisting, so if the notification throws, the absolute
		// value is not written.
		kpiService.onKpiInstanceChange(source);
		persistence.updateAbsolutValue(source);
	}

}
