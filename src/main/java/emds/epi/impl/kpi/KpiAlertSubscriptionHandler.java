/*
 * Bridges KPI value changes and business events to alert subscribers. It declares one alert
 * variable per KPI class (identifier plus ".KPI") and one per non-internal business event type
 * (name plus ".EVENT"). It keeps the subscriptions whose variable belongs to the "KPI" source and
 * forwards matching changes to them. Two fixed maps translate alert property definitions to KPI
 * dimension type names and back. The hasAlert set is rebuilt after every subscribe and
 * unsubscribe, so the two entry points can return early when no subscription names the variable;
 * otherwise each subscription checks the name and its own dimension filter before publishing.
 */
package emds.epi.impl.kpi;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.kpi.BusinessEventHandle;
import emds.epi.decl.server.kpi.BusinessEventType;
import emds.epi.decl.server.kpi.KpiClass;
import emds.epi.decl.server.kpi.KpiDimensionType;
import emds.epi.decl.server.kpi.KpiDimensionValue;
import emds.epi.decl.server.kpi.KpiFloatValue;
import emds.epi.decl.server.kpi.KpiInstance;
import emds.epi.decl.server.kpi.KpiIntegralValue;
import emds.epi.decl.server.kpi.KpiStrategy;
import emds.epi.decl.server.kpi.KpiValue;
import emds.util.type.PropertyTypes;
import emds.util.type.SimpleType;
import emds.util.type.SimpleTypes;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import soffico.alert.DefaultAlertSubscriptionHandler;
import soffico.alert.decl.AlertVariableSource;
import soffico.alert.decl.GeneralVariableReference;
import soffico.alert.decl.VariableDecl;
import soffico.alert.decl.VariableReference;
import soffico.alert.server.decl.AlertPublisher;
import soffico.alert.server.decl.AlertSubscriber;
import soffico.alert.server.decl.monitor.data.rules.VariablePropertyDef;

/**
 * Identifies changes in KPIs
 * 
 * 
 */
public class KpiAlertSubscriptionHandler implements AlertVariableSource,
		AlertPublisher {
	/**
	 * Stamped on every declaration built here; subscribe keeps only references whose declaration
	 * carries this same source.
	 */
	private final static String VARIABLE_SOURCE_ID = "KPI";
	/**
	 * Appended to a KPI class identifier both when declaring variables and when matching live
	 * instances, so the two sides must use the same suffix; e.g. identifier X gives variable
	 * X.KPI.
	 */
	private final static String KPI_VAR_SUFFIX = ".KPI";
	/**
	 * Appended to a business event type name in the same way, e.g. type E gives variable E.EVENT.
	 */
	private final static String KPI_EVT_SUFFIX = ".EVENT";
	/**
	 * Names of variables with at least one subscription; a cheap pre-check before walking every
	 * subscription, so it must be rebuilt whenever the subscription list changes.
	 */
	private Set<String> hasAlert = new HashSet<String>();
	/**
	 * Alert property to KPI dimension type name, used to turn a subscription's property filter
	 * into dimension values; a property without an entry yields a null type name.
	 */
	private Map<VariablePropertyDef, String> converterMapToKpi = new HashMap<VariablePropertyDef, String>();
	/**
	 * Reverse of converterMapToKpi, used to report an instance's dimensions back as alert
	 * properties.
	 */
	private Map<String, VariablePropertyDef> converterMapToAlert = new HashMap<String, VariablePropertyDef>();
	private KpiServiceImpl kpiServiceImpl = null;

	public KpiAlertSubscriptionHandler(KpiServiceImpl kpiServiceImpl) {
		this.kpiServiceImpl = kpiServiceImpl;
		// Both maps are filled pair by pair; adding a pair to only one of them makes that
		// dimension translate in one direction only.
		converterMapToKpi.put(VariablePropertyDef.SCENARIO_ID, "SCENARIO");
		converterMapToKpi.put(VariablePropertyDef.SCENARIO_NAME,
				"SCENARIO.NAME");
		converterMapToKpi.put(VariablePropertyDef.ORC_NODE, "NODE");
		converterMapToKpi.put(VariablePropertyDef.SOURCE_ID, "REFERENCE");
		converterMapToKpi.put(VariablePropertyDef.SOURCE_NAME,
				"REFERENCE.NAME");
		converterMapToKpi.put(VariablePropertyDef.SOURCE_TYPE,
				"REFERENCE.TYPE");
		converterMapToKpi.put(VariablePropertyDef.SOURCE_SUBTYPE,
				"REFERENCE.SUBTYPE");
		converterMapToKpi.put(VariablePropertyDef.GROUP_NAME, "BUSINESSGROUP");
		converterMapToKpi.put(VariablePropertyDef.QNAME, "SIGNAL");

		converterMapToAlert.put("SCENARIO", VariablePropertyDef.SCENARIO_ID);
		converterMapToAlert.put("SCENARIO.NAME",
				VariablePropertyDef.SCENARIO_NAME);
		converterMapToAlert.put("NODE", VariablePropertyDef.ORC_NODE);
		converterMapToAlert.put("REFERENCE", VariablePropertyDef.SOURCE_ID);
		converterMapToAlert.put("REFERENCE.NAME",
				VariablePropertyDef.SOURCE_NAME);
		converterMapToAlert.put("REFERENCE.TYPE",
				VariablePropertyDef.SOURCE_TYPE);
		converterMapToAlert.put("REFERENCE.SUBTYPE",
				VariablePropertyDef.SOURCE_SUBTYPE);
		converterMapToAlert.put("BUSINESSGROUP",
				VariablePropertyDef.GROUP_NAME);
		converterMapToAlert.put("SIGNAL", VariablePropertyDef.QNAME);
	}

	/**
	 * Contains information about kpi that is subscribed
	 * 
	 */
	private class AlertSubscription {
		private AlertSubscriber subscriber;
		private VariableReference variableRef;
		/**
		 * Dimension values the subscriber filtered on, computed once at construction; an empty set
		 * means every instance of the variable matches.
		 */
		private Set<KpiDimensionValue> dimValueSubset;

		public AlertSubscription(AlertSubscriber subscriber,
				VariableReference variableRef) {
			super();
			this.subscriber = subscriber;
			this.variableRef = variableRef;
			// Uses the enclosing handler's maps, which the handler's constructor fills before any
			// subscription can exist.
			this.dimValueSubset = convertDimensionRef(variableRef.getProperties());
		}

		/**
		 * The subscriber
		 * 
		 * @return AlertSubscriber
		 */
		public AlertSubscriber getSubscriber() {
			return this.subscriber;
		}

		/**
		 * The subscribed variable reference
		 * 
		 * @return VariableReference
		 */
		public VariableReference getVariableRef() {
			return this.variableRef;
		}

		/**
		 * A changed kpi instance
		 * 
		 * @param instance
		 *            KpiInstance
		 */
		public void onKpiInstanceChanged(KpiInstance instance, Object value) {
			// Rebuilds the variable name from the instance's KPI class, so a subscription ignores
			// changes to other KPIs.
			String name = instance.getKpiType().getIdentifier() + KPI_VAR_SUFFIX;
			if (!name.equals(variableRef.getName())) {
				return;
			}
			// Matches when no filter was given or every filtered value is among the instance's
			// extended dimensions; e.g. a filter SCENARIO=A fires for an instance with SCENARIO=A
			// and NODE=n1 but not for SCENARIO=B.
			if (this.dimValueSubset.size() == 0
					|| instance.getExtendedDimensions().containsAll(
							this.dimValueSubset)) {
				// The published reference carries the instance's actual dimensions, so the
				// subscriber learns which concrete instance changed, not just the filter it
				// subscribed with.
				GeneralVariableReference variableReference = new GeneralVariableReference(
						variableRef.getVariableDeclaration(),
						KpiAlertSubscriptionHandler.this
								.convertDimensionRefForAlert(instance
										.getExtendedDimensions()));
				this.subscriber.publish(variableReference, value);
			}
		}

		/**
		 * A business event has occurred
		 * 
		 * @param businessEvent
		 *            BusinessEventHandle
		 */
		public void onBusinessEventOccured(BusinessEventHandle businessEvent) {
			String name = businessEvent.getEventType().getName()
					+ KPI_EVT_SUFFIX;

			if (!name.equals(variableRef.getName())) {
				return;
			}
			if (this.dimValueSubset.size() == 0
					|| businessEvent.getExtendedDimensions().containsAll(
							this.dimValueSubset)) {
				GeneralVariableReference variableReference = new GeneralVariableReference(
						variableRef.getVariableDeclaration(),
						KpiAlertSubscriptionHandler.this
								.convertDimensionRefForAlert(businessEvent
										.getExtendedDimensions()));
				// Events carry no value of their own, so the current time is published, matching
				// the DATETIME type declared for event variables.
				this.subscriber.publish(variableReference, new Date());
			}
		}
	}

	/**
	 * Every active subscription across all subscribers; one subscriber appears once per subscribed
	 * variable reference.
	 */
	private List<AlertSubscription> subscriptions = new ArrayList<AlertSubscription>();

	private Set<KpiDimensionValue> convertDimensionRef(
			Map<VariablePropertyDef, String> props) {
		Set<KpiDimensionValue> dim = new HashSet<KpiDimensionValue>();
		for (Map.Entry<VariablePropertyDef, String> entry : props.entrySet()) {
			// A property missing from converterMapToKpi produces a dimension value with a null
			// type name.
			dim.add(new KpiDimensionValue(converterMapToKpi.get(entry.getKey()),
					entry.getValue()));
		}
		return dim;
	}

	private Map<VariablePropertyDef, String> convertDimensionRefForAlert(
			Set<KpiDimensionValue> values) {
		Map<VariablePropertyDef, String> dim = new HashMap<VariablePropertyDef, String>();
		for (KpiDimensionValue entry : values) {
			// A dimension type missing from converterMapToAlert puts its value under a null key,
			// which HashMap accepts.
			dim.put(converterMapToAlert.get(entry.getBusDimensionType()),
					entry.getBusValue());
		}
		// The business group never reaches subscribers as a property, even though it can be used
		// as a filter.
		dim.remove(VariablePropertyDef.GROUP_NAME);
		return dim;
	}

	/**
	 * Turns a class's dimension types into the properties a subscriber may filter on. SCENARIO
	 * expands to id and name, REFERENCE to id, name, type and subtype, and NODE and SIGNAL to one
	 * property each. Any other type, including BUSINESSGROUP, adds nothing.
	 */
	private Set<VariablePropertyDef> convertDimensions(
			Set<KpiDimensionType> dimTypes) {
		Set<VariablePropertyDef> dim = new HashSet<VariablePropertyDef>();
		for (KpiDimensionType type : dimTypes) {
			if (type.getIdentifier().equals("SCENARIO")) {
				dim.add(VariablePropertyDef.SCENARIO_ID);
				dim.add(VariablePropertyDef.SCENARIO_NAME);
			} else if (type.getIdentifier().equals("NODE")) {
				dim.add(VariablePropertyDef.ORC_NODE);
			} else if (type.getIdentifier().equals("REFERENCE")) {
				dim.add(VariablePropertyDef.SOURCE_ID);
				dim.add(VariablePropertyDef.SOURCE_NAME);
				dim.add(VariablePropertyDef.SOURCE_TYPE);
				dim.add(VariablePropertyDef.SOURCE_SUBTYPE);
			} else if (type.getIdentifier().equals("SIGNAL")) {
				dim.add(VariablePropertyDef.QNAME);
			}
		}
		return dim;
	}

	/**
	 * @param sourceContainer
	 */
	void onKpiInstanceChange(KpiSourceAbsolute sourceContainer) {
		KpiInstance kpiInstance = sourceContainer.getKpiInstance();
		String name = kpiInstance.getKpiType().getIdentifier() + KPI_VAR_SUFFIX;
		// Returns before unwrapping the value when no subscription names this KPI's variable.
		if (!hasAlert.contains(name)) {
			return;
		}
		KpiValue value = sourceContainer.getAbsolute();
		// The occurrence is the payload only for values that are neither integral nor float;
		// numeric values replace it with their number.
		Object notifyVal = value.getOccurance();
		if (value instanceof KpiIntegralValue) {
			notifyVal = ((KpiIntegralValue) value).getValue();
		} else if (value instanceof KpiFloatValue) {
			notifyVal = ((KpiFloatValue) value).getValue();
		}

		// Every subscription is offered the change; each one applies its own name and dimension
		// check.
		for (AlertSubscription subscription : subscriptions) {
			subscription.onKpiInstanceChanged(kpiInstance, notifyVal);
		}

	}

	/**
	 * @param businessEventHandle
	 */
	void onBusinessEventOccured(BusinessEventHandle businessEventHandle) {
		String name = businessEventHandle.getEventType().getName()
				+ KPI_EVT_SUFFIX;
		// Same early exit as for KPI changes, keyed by the event variable name.
		if (!hasAlert.contains(name)) {
			return;
		}
		for (AlertSubscription subscription : subscriptions) {
			subscription.onBusinessEventOccured(businessEventHandle);
		}
	}

	@Override
	public String getVariableSourceId() {
		return VARIABLE_SOURCE_ID;
	}

	@Override
	public List<VariableDecl> getVariablesDeclarations() {
		List<VariableDecl> result = new ArrayList<VariableDecl>();
		for (KpiClass kpiClass : kpiServiceImpl.getKpiClasses()) {
			KpiStrategy strategy = kpiClass.getStrategy();
			// elem should not be null
			SimpleType propTyp = PropertyTypes.LONG;
			// Defaults to LONG and switches to DOUBLE only when the strategy reports double as its
			// value type; a null value type keeps LONG.
			if ((strategy.getValueType() != null)
					&& strategy.getValueType().equals(double.class))
				propTyp = PropertyTypes.DOUBLE;
			VariableDecl decl = new VariableDecl(kpiClass.getIdentifier() + KPI_VAR_SUFFIX,
					VARIABLE_SOURCE_ID,
					convertDimensions(kpiClass.getDimensions()), propTyp);
			decl.setDescription(kpiClass.getDescription());
			result.add(decl);
		}
		for (BusinessEventType bussEventType : kpiServiceImpl
				.getBussinessEventTypes()) {
			// Internal-only event types are not offered as alert variables.
			if (bussEventType.isInternalOnly())
				continue;
			VariableDecl decl = new VariableDecl(bussEventType.getName() + KPI_EVT_SUFFIX,
					VARIABLE_SOURCE_ID,
					convertDimensions(bussEventType.getDimensions()),
					SimpleTypes.DATETIME);
			decl.setDescription(bussEventType.getDescription());
			result.add(decl);
		}
		return result;
	}

	@Override
	public List<String> getAllowedValues(VariableReference variableReference,
			VariablePropertyDef queryProperty) throws EpiBaseException {
		// Keeps the distinct values of the queried property across the returned rows; a row
		// without that property adds null, and the list order follows the HashSet.
		List<Map<VariablePropertyDef, String>> data = DefaultAlertSubscriptionHandler.getValues(
				variableReference, queryProperty);
		Set<String> result = new HashSet<String>();
		for (Map<VariablePropertyDef, String> entry : data) {
			result.add(entry.get(queryProperty));
		}
		return new ArrayList<String>(result);
	}

	@Override
	public void subscribe(AlertSubscriber subscriber,
			Set<VariableReference> variableRefs) {
		for (VariableReference varRef : variableRefs) {
			// References from other variable sources are skipped without error.
			if (varRef.getVariableDeclaration().getVariableSource()
					.equals(VARIABLE_SOURCE_ID))
				subscriptions.add(new AlertSubscription(subscriber, varRef));
		}
		// Rebuilt after adding so the new variable names pass the hasAlert pre-check.
		rebuildSignalMap();
	}

	@Override
	public void resendEvents() {
	}

	/**
	 * Recomputes hasAlert from scratch, so a name disappears once its last subscription is
	 * removed.
	 */
	private void rebuildSignalMap() {
		hasAlert.clear();
		for (AlertSubscription subscript : subscriptions) {
			hasAlert.add(subscript.getVariableRef().getName());
		}
	}

	@Override
	public void unsubscribe(AlertSubscriber subscriber) {
		List<AlertSubscription> toDel = new ArrayList<AlertSubscription>();
		for (AlertSubscription subscript : subscriptions) {
			// Compared by identity, so all subscriptions of exactly this subscriber object go at
			// once; collecting them first avoids removing from the list while iterating it.
			if (subscript.getSubscriber() == subscriber) {
				toDel.add(subscript);
			}
		}
		subscriptions.removeAll(toDel);
		rebuildSignalMap();
	}
}
