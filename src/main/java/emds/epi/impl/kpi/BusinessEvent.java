/*
 * Pairs a set of dimension values with the business event type they describe; both are set in the
 * constructor and only read afterwards.
 */
package emds.epi.impl.kpi;

import emds.epi.decl.server.kpi.BusinessEventType;
import emds.epi.decl.server.kpi.KpiDimensionValue;

import java.util.Set;

public class BusinessEvent {
	
	private Set<KpiDimensionValue> dimension;
	private BusinessEventType eventType;
	
	public BusinessEvent(Set<KpiDimensionValue> dimension, BusinessEventType eventType) {
		this.dimension = dimension;
		this.eventType = eventType;
	}

	public Set<KpiDimensionValue> getDimension() {
		return dimension;
	}
	
	public BusinessEventType getEventType() {
		return eventType;
	}
}
