/*
 * Decides whether a KPI instance passes a filter. Group and event class must match when they are
 * set, and the instance's dimensions must include every select criterion.
 */
package emds.epi.impl.kpi;

import emds.epi.decl.server.kpi.KpiFilterCriteria;
import emds.epi.decl.server.kpi.KpiInstance;

public class FilterMatcher {

	public static boolean matches(KpiInstance event, KpiFilterCriteria criteria){
		if(criteria.getKpiGroup()!=null)
			if(!event.getKpiType().getEventGroup().equals(criteria.getKpiGroup()))
				return false;
			
		if(criteria.getBusinessEventClass()!=null)
			if(!event.getKpiType().getIdentifier().equals(criteria.getBusinessEventClass()))
				return false;
	
		// A null or empty selection matches any instance that passed the checks above.
		if(criteria.getSelectCriteria()==null || criteria.getSelectCriteria().size()==0)
			return true;
		
		return event.getDimension().containsAll(criteria.getSelectCriteria());
	}
}
