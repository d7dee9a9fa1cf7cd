/*
 * Implements KpiService without recording anything. Handles from obtainHandle ignore every
 * reported event, and the event and release callbacks do nothing. The list-based snapshot and
 * timeline queries return new empty lists, and no KPI class can be looked up. No state is kept, so
 * its methods may be called in any order.
 */
package emds.epi.impl.kpi;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.baseservices.ConfigurationElement;
import emds.epi.decl.server.kpi.BusinessEventHandle;
import emds.epi.decl.server.kpi.BusinessEventType;
import emds.epi.decl.server.kpi.KpiAbsolute;
import emds.epi.decl.server.kpi.KpiClass;
import emds.epi.decl.server.kpi.KpiDimensionValue;
import emds.epi.decl.server.kpi.KpiFilterCriteria;
import emds.epi.decl.server.kpi.KpiInstance;
import emds.epi.decl.server.kpi.KpiRangeFilter;
import emds.epi.decl.server.kpi.KpiService;
import emds.epi.decl.server.kpi.KpiTimeLine;
import emds.util.LocalizedStringRepository;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class KpiServiceDesigner implements KpiService {

	public void loadConfiguration(ConfigurationElement config) throws Exception {
	
	}

	@Override
	public BusinessEventHandle obtainHandle(String classId,
			KpiDimensionValue... dimValues) throws TechnicalException {
		// Each call builds a new anonymous handle, and classId and dimValues are not used. Its
		// three event methods discard their input, and its event-type and extended-dimension
		// getters return null, so callers must not dereference those results.
		return new BusinessEventHandle() {

			@Override
			public void onEventOccured() {		
			}
			
			@Override
			public void onEventOccured(long value) {		
			}
			
			@Override
			public void onEventOccured(double value) {		
			}
			
			@Override
			public BusinessEventType getEventType() {
				return null;
			}
			
			@Override
			public Set<KpiDimensionValue> getExtendedDimensions() {
				return null;
			}	
		};
	}



	public void releaseHandle(BusinessEventHandle handle) {
	}

	public void onEventOccured(KpiInstance handle) {
	}

	public void onEventOccured(KpiInstance handle, long value) {
	}

	public void onEventOccured(KpiInstance handle, double value) {
	}

	@Override
	public List<KpiClass> getKpiClasses() {
		// A new empty list is built per call, so a caller adding to it does not change later
		// results.
		return new ArrayList<KpiClass>();
	}

	@Override
	public KpiClass getKpiClass(String name) throws TechnicalException {
		// Since getKpiClasses reports no classes, every name ends here in a TechnicalException
		// whose localized not-configured message is formatted with the requested name.
		throw new TechnicalException(LocalizedStringRepository.get("exception.eventclass_{0}_not_configured", name), false);
	}

	@Override
	public List<KpiAbsolute> getSnapshot(List<KpiFilterCriteria> filterList)
			throws TechnicalException {
		return new ArrayList<KpiAbsolute>();
	}

	@Override
	public List<KpiTimeLine> getTimeLine(List<KpiRangeFilter> filterList)
			throws TechnicalException {
		return new ArrayList<KpiTimeLine>();
	}

	public void releaseService() {
	}

	/**
	 * Unlike the list-based overload, this single-filter variant returns null rather than an empty
	 * list; getSnapshotFromTimeLine below does the same.
	 */
	public List<KpiAbsolute> getSnapshot(KpiFilterCriteria filter)
			throws TechnicalException {
		return null;
	}

	public List<KpiAbsolute> getSnapshotFromTimeLine(
			List<KpiRangeFilter> filterList) throws TechnicalException {
		return null;
	}

	public void initializeKPIInstance(String classId, long startvalue, KpiDimensionValue... dimValues) throws EpiBaseException {
		
	}

}
