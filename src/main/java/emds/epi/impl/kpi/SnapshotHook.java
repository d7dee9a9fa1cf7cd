/*
 * Builds one KpiAbsolute per matching KPI instance and folds each matching source's absolute into
 * it, using the strategy of that instance's KPI type. When results are read, every value is
 * finalized by its own strategy.
 */
package emds.epi.impl.kpi;

import emds.epi.decl.server.kpi.KpiAbsolute;
import emds.epi.decl.server.kpi.KpiFilterCriteria;
import emds.epi.decl.server.kpi.KpiInstance;

import java.util.List;

/**
 * This filters the entries of {@link KpiInstance} and merges all values
 * matching the filter criteria together into a {@link KpiAbsolute}.
 */
public class SnapshotHook extends KpiFilterBase<KpiAbsolute> {

	@Override
	protected KpiAbsolute createForEntry(KpiInstance keyEvent,
			KpiSourceAbsolute entry, KpiFilterCriteria filter) {
		return new KpiAbsolute(keyEvent);
	}

	@Override
	protected void onEventFound(KpiInstance keyEvent, KpiAbsolute value,
			KpiSourceAbsolute base, KpiFilterCriteria filter) {
		// The merge rule comes from the strategy, so the same hook can combine maxima, minima or
		// plain counts.
		keyEvent.getKpiType().getStrategy()
				.mixIn(value.getValue(), base.getAbsolute());
	}

	/**
	 * Each result is finalized with the strategy of its own bus event, because the KPI types in
	 * one result list can differ.
	 */
	private List<KpiAbsolute> finalizeValues() {

		List<KpiAbsolute> result = super.getResult();
		for (KpiAbsolute abs : result) {
			abs.getBusEvent().getKpiType().getStrategy()
					.finalizeValue(abs.getValue());
		}

		return result;
	}

	@Override
	public List<KpiAbsolute> getResult() {
		// Overriding getResult ensures that a caller always receives finalized values.
		return finalizeValues();
	}

}
