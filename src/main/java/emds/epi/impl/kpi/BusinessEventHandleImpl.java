/*
 * Lets a caller report occurrences of one business event type with a fixed set of extended
 * dimensions. Each report first goes to the KPI service, which is passed this handle. It then goes
 * to every interested handler in list order, with the event type and, when given, the value.
 */
package emds.epi.impl.kpi;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.kpi.BusinessEventHandle;
import emds.epi.decl.server.kpi.BusinessEventType;
import emds.epi.decl.server.kpi.KpiDimensionValue;

import java.util.List;
import java.util.Set;

public class BusinessEventHandleImpl implements BusinessEventHandle {
	
	private List<KpiHandler> interestedHandlers;
	private BusinessEventType type;
	
	private KpiServiceImpl kpiService;
	private Set<KpiDimensionValue> dimensions = null;
	
	public BusinessEventHandleImpl(BusinessEventType type, 
			List<KpiHandler> interestedHandlers, 
			KpiServiceImpl kpiService,
			Set<KpiDimensionValue> dimensions) {
		this.interestedHandlers = interestedHandlers;
		this.type = type;
		this.kpiService = kpiService;
		this.dimensions = dimensions;
	}

	/**
	 * Returns the handler list itself, so changes made through it affect later notifications.
	 */
	public List<KpiHandler> getHandlers() {
		return interestedHandlers;
	}

	@Override
	public BusinessEventType getEventType() {
		return type;
	}
	
	
	
	@Override
	public Set<KpiDimensionValue> getExtendedDimensions() {
		return dimensions;
	}

	@Override
	public void onEventOccured() throws EpiBaseException {
		// The service is told before the handlers; if it throws, no handler sees the event.
		kpiService.onEventOccured(this);
		
		for(KpiHandler child:interestedHandlers){
			child.onEventOccured(type);
		}
	}

	@Override
	public void onEventOccured(long value) throws EpiBaseException {
		kpiService.onEventOccured(this);
		
		for(KpiHandler child:interestedHandlers){
			child.onEventOccured(type, value);
		}
		
	}

	@Override
	public void onEventOccured(double value) throws EpiBaseException {
		kpiService.onEventOccured(this);
		
		for(KpiHandler child:interestedHandlers){
			child.onEventOccured(type, value);
		}
		
	}
}
