/*
 * Serves KPI data to a monitoring client. Each read method first checks the KpiViewMonitor
 * permission, then looks up the registered KpiService and converts its classes, snapshots or
 * timelines into monitor data objects through KpiConverter. Snapshot and timeline reads run inside
 * a runtime context created with true. That context is committed on success, rolled back on
 * EpiBaseException and closed in finally. reportTestKpi lazily obtains two TEST.KPI handles, keeps
 * them in instance fields shared by later calls, and reports plain events on them.
 */
package emds.epi.impl.kpi;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.baseservices.ConfigurationElement;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.kpi.BusinessEventHandle;
import emds.epi.decl.server.kpi.KpiClass;
import emds.epi.decl.server.kpi.KpiDimensionValue;
import emds.epi.decl.server.kpi.KpiService;
import emds.epi.decl.server.kpi.monitor.KpiServiceMonitor;
import emds.epi.decl.server.kpi.monitor.data.KpiAbsoluteValue;
import emds.epi.decl.server.kpi.monitor.data.KpiClassData;
import emds.epi.decl.server.kpi.monitor.data.KpiFilter;
import emds.epi.decl.server.kpi.monitor.data.KpiTimeLineData;
import emds.epi.decl.server.security.SecurityContext;
import emds.epi.impl.context.RuntimeContext;
import emds.epi.impl.context.RuntimeContextHandle;

import java.util.ArrayList;
import java.util.List;

public class KpiServiceMonitorImpl implements KpiServiceMonitor {

	public static final String NAME = "KpiServiceMonitor";
	/**
	 * Both handles stay null until the first reportTestKpi call has committed its context; if that
	 * commit throws, they remain null and the next call tries again.
	 */
	private BusinessEventHandle handleA;
	private BusinessEventHandle handleB;

	public void loadConfiguration(ConfigurationElement config) throws Exception {
		
	}

	public List<KpiClassData> getBusinessEventClasses() throws EpiBaseException {
		SecurityContext.checkUserPermission("KpiViewMonitor");
		KpiService bes = ServiceRegistry.getServiceInstance("KpiService", KpiService.class);
		List<KpiClassData> classes = new ArrayList<KpiClassData>();
		// Each class is converted in the order the service returns them; an empty class list
		// yields an empty result.
		for(KpiClass kpi : bes.getKpiClasses())
			classes.add(KpiConverter.convert(kpi));
		return classes;
	}

	public KpiClassData getEventClass(String name) throws EpiBaseException {
		SecurityContext.checkUserPermission("KpiViewMonitor");
		KpiService bes = ServiceRegistry.getServiceInstance("KpiService", KpiService.class);
		// Any EpiBaseException from getKpiClass, such as for an unknown name, reaches the caller
		// unchanged.
		return KpiConverter.convert(bes.getKpiClass(name));
	}

	public List<KpiAbsoluteValue> getSnapshot(List<KpiFilter> filterList)throws EpiBaseException {
		SecurityContext.checkUserPermission("KpiViewMonitor");
		KpiService bes = ServiceRegistry.getServiceInstance("KpiService", KpiService.class);	
		RuntimeContextHandle rch = RuntimeContext.createContext(true);
		try{
			// Both the filter conversion and the result conversion run inside the context, so an
			// EpiBaseException from either rolls it back before being rethrown.
			List<KpiAbsoluteValue> res = KpiConverter.convertAbsolute(bes.getSnapshot(KpiConverter.convertToStandardOrRangeFilter(filterList)));
			rch.commit();
			return res;
		}catch(EpiBaseException e){
			rch.rollback();
			throw e;
		}finally{
			rch.close();
		}
	}

	public List<KpiTimeLineData> getTimeLine(List<KpiFilter> filterList) throws EpiBaseException {
		SecurityContext.checkUserPermission("KpiViewMonitor");
		KpiService bes = ServiceRegistry.getServiceInstance("KpiService", KpiService.class);	
		RuntimeContextHandle rch = RuntimeContext.createContext(true);
		try{
			// Filters go through KpiConverter.convertRangeFilter here, whereas getSnapshot uses
			// convertToStandardOrRangeFilter.
			List<KpiTimeLineData> res = KpiConverter.convertTimeLine(bes.getTimeLine(KpiConverter.convertRangeFilter(filterList)));
			rch.commit();
			return res;
		}catch(EpiBaseException e){
			rch.rollback();
			throw e;
		}finally{
			rch.close();
		}
	}

	public void releaseService() {
		
	}


	public void reportTestKpi(int sizeA, int sizeB) throws EpiBaseException {

		// Handles are obtained only when handleA is null, so the first call pays for the lookup
		// and later calls reuse the stored handles.
		if(handleA == null) {
			RuntimeContextHandle handle = RuntimeContext.createContext(false);
			try {
				KpiService eventService = ServiceRegistry.getServiceInstance("KpiService", KpiService.class);
		
				KpiDimensionValue dimNodeA = new KpiDimensionValue("NODE", "NODEA");
				KpiDimensionValue dimNodeB = new KpiDimensionValue("NODE", "NODEB");
				KpiDimensionValue group = new KpiDimensionValue("SIGNAL", "GROUP");
		
				BusinessEventHandle a = eventService.obtainHandle("TEST.KPI", dimNodeA, group);
				BusinessEventHandle b = eventService.obtainHandle("TEST.KPI", dimNodeB, group);
				// The context used to obtain the handles is committed here and closed in finally, so
				// the events below are reported outside it; the handles are kept only after the commit.
				handle.commit();
				// handleB is assigned before handleA, so a non-null handleA, which the guard above
				// tests, implies handleB is set too.
				handleB = b;
				handleA = a;
			} finally {
				handle.close();
			}
		}
		// Reports sizeA events on the NODEA handle and sizeB events on the NODEB handle. For
		// example, sizeA 3 calls onEventOccured three times, while zero or negative counts report
		// nothing.
		for(; sizeA > 0; sizeA--)
			handleA.onEventOccured();
		for(; sizeB > 0; sizeB--)
			handleB.onEventOccured();
	}
	
	
}
