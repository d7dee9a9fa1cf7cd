package emds.epi.impl.kpi;

import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.kpi.KpiDimensionValue;
import emds.epi.decl.server.kpi.KpiFilterCriteria;
import emds.epi.decl.server.kpi.KpiInstance;
import emds.util.LocalizedStringRepository;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Base class for kpi filter hook with optional grouping. Holds result map and
 * child implements handles result per instance
 * 
 * 
 * @param <T>
 *            type of result object
 */
public abstract class KpiFilterBase<T> implements KpiFilterHook {
	/**
	 * Keys may be reduced instances, so several sources that agree on the grouping dimensions
	 * share one result object.
	 */
	Map<KpiInstance, T> result = new HashMap<KpiInstance, T>();
	/**
	 * Taken once when the filter object is created, not per apply call.
	 */
	long timestamp = System.currentTimeMillis();

	/**
	 * Create new result object
	 * 
	 * @param kpiInstance
	 * @param source
	 * @param criteria
	 * @return new result object
	 */
	protected abstract T createForEntry(KpiInstance kpiInstance,
			KpiSourceAbsolute source, KpiFilterCriteria criteria);

	protected abstract void onEventFound(KpiInstance eventKey, T data,
			KpiSourceAbsolute kpi, KpiFilterCriteria criteria);

	/**
	 * Create a new event object from an existing one
	 * 
	 * @param data
	 * @param types
	 * @return instance reduced to the dimensions of the given types
	 * @throws TechnicalException
	 */
	private KpiInstance createEventFromData(KpiInstance data, List<String> types)
			throws TechnicalException {
		// Without grouping criteria, or when the strategy cannot group, each instance is its own
		// group.
		if ((types == null) || (types.size() == 0))
			return data;
		// if grouping is not supported you will get the event as it is
		if (!data.getKpiType().getStrategy().supportsGrouping())
			return data;
		List<KpiDimensionValue> values = new ArrayList<KpiDimensionValue>();
		for (String typ : types) {
			KpiDimensionValue value = data.getValue(typ);
			// A missing grouping dimension fails the whole apply call.
			if (value == null)
				throw new TechnicalException(
						LocalizedStringRepository
								.get("exception.value_for_dimension_{0}_not_available",
										new Object[] { typ }), false);
			values.add(value);
		}
		return new KpiInstance(data.getKpiType(), values);
	}

	public void apply(KpiSourceAbsolute entry, KpiFilterCriteria filter)
			throws TechnicalException {
		KpiInstance keyEvent = createEventFromData(entry.getKpiInstance(),
				filter.getGroupCriteria());
		// The first match creates the result object; every match, the first included, then goes to
		// onEventFound.
		if (!result.containsKey(keyEvent)) {
			result.put(keyEvent, createForEntry(keyEvent, entry, filter));
		}
		T value = result.get(keyEvent);
		onEventFound(keyEvent, value, entry, filter);
	}

	/**
	 * Access to the result map
	 * 
	 * @return Map
	 */
	public Map<KpiInstance, T> getData() {
		return result;
	}

	/**
	 * Access to the results - as list
	 * 
	 * @return List
	 */
	public List<T> getResult() {
		return new ArrayList<T>(result.values());
	}
}
