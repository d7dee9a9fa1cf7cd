package emds.epi.impl.kpi;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.kpi.BusinessEventType;
import emds.epi.decl.server.kpi.KpiInstance;

/**
 * Forwards every event straight to the KPI container. The event type is ignored, so every type
 * changes the value the same way.
 */
public class KpiSimpleHandler extends KpiHandler {

	/**
	 * constructor initializing the abstract parent class with passed over important container instances
	 * @param {@link KpiServiceImpl}
	 * @param {@link KpiInstance}
	 * @param {@link KpiSourceAbsolute}
	 */
	public KpiSimpleHandler(KpiServiceImpl service, KpiInstance instance,
			KpiSourceAbsolute value) {
		super(service, instance, value);
	}

	@Override
	public void onEventOccured(BusinessEventType type) throws EpiBaseException {
		getKpiContainer().onEventOccured();
	}

	@Override
	public void onEventOccured(BusinessEventType type, long value) throws EpiBaseException {
		getKpiContainer().onEventOccured(value);		
	}

	@Override
	public void onEventOccured(BusinessEventType type, double value) throws EpiBaseException {
		getKpiContainer().onEventOccured(value);
	}

	
}
