package emds.epi.impl.kpi;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.kpi.BusinessEventType;
import emds.epi.decl.server.kpi.KpiClassToggle;
import emds.epi.decl.server.kpi.KpiInstance;

import java.util.Map;
import java.util.Set;

/**
 * toggles the kpi value depending on the particular configuration element {@link KpiClassToggle}
 * provided by the kpi type of the {@link KpiInstance} instance given
 *
 */
public class KpiToggleHandler extends KpiHandler {

	/**
	 * Both are taken from the KpiClassToggle configuration in the constructor and are never
	 * replaced afterwards.
	 */
	private Map<BusinessEventType, Long> toggleMap = null;
	private Set<BusinessEventType> resetSet = null;
	
	/**
	 * constructor initializing the abstract parent class with passed over important container instances
	 * @param {@link KpiServiceImpl}
	 * @param {@link KpiInstance}
	 * @param {@link KpiSourceAbsolute}
	 * @throws ConfigurationException if the kpi type is no {@link KpiClassToggle}
	 */
	public KpiToggleHandler(KpiServiceImpl service, KpiInstance instance,
			KpiSourceAbsolute value) throws ConfigurationException {
		super(service, instance, value);
		// The type is checked before the casts below, so a wrong configuration fails here with
		// ConfigurationException instead of ClassCastException.
		if(!(instance.getKpiType() instanceof KpiClassToggle))
			throw new ConfigurationException("Invalid configuration supplied ");
		toggleMap = ((KpiClassToggle) instance.getKpiType()).getToggleConfig();
		resetSet = ((KpiClassToggle) instance.getKpiType()).getResetEvents();
	}

	@Override
	public void onEventOccured(BusinessEventType eventType)
			throws EpiBaseException {
		// Reset events take precedence. Any other event applies its configured toggle amount from
		// toggleMap as a long.
		if(resetSet.contains(eventType))
			getKpiContainer().resetKpiValue();
		else{
			Long toggleValue = toggleMap.get(eventType);
			getKpiContainer().onEventOccured(toggleValue.longValue());
		}
	}

	@Override
	public void onEventOccured(BusinessEventType eventType, long value)
			throws EpiBaseException {
		if(resetSet.contains(eventType)){
			// A reset event carrying a value resets first and then applies that value to the fresh
			// value.
			getKpiContainer().resetKpiValue();
			getKpiContainer().onEventOccured(value);
		}else{
			// For a non-reset event the passed value is ignored and the configured toggle amount
			// is used instead.
			onEventOccured(eventType);
		}
	}

	@Override
	public void onEventOccured(BusinessEventType eventType, double value)
			throws EpiBaseException {
		if(resetSet.contains(eventType)){
			getKpiContainer().resetKpiValue();
			getKpiContainer().onEventOccured(value);
		}else{
			onEventOccured(eventType);
		}
	}
}
