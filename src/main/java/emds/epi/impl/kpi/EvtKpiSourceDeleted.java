/*
 * Log event that removes a KPI source from persistence when processed.
 */
package emds.epi.impl.kpi;

import emds.epi.decl.exceptions.EpiBaseException;

public class EvtKpiSourceDeleted extends EvtKpiUpdateLog {

	public EvtKpiSourceDeleted(KpiSourceAbsolute source) {
		super(source);
	}

	@Override
	public boolean equals(Object arg0) {
		if(!(arg0 instanceof EvtKpiSourceDeleted))
			return false;
		
		EvtKpiSourceDeleted other = (EvtKpiSourceDeleted) arg0;
		// Equality is by identity of the source object, so two deletion events for the same source
		// compare equal; hashCode agrees by using the source's hash.
		return source ==  other.source;
	}

	@Override
	public int hashCode() {
		return source.hashCode();
	}

	@Override
	public void process(KpiServiceImpl kpiService, KPIPersistence persistence) throws EpiBaseException{
		persistence.remove(source);
	}
	


}
