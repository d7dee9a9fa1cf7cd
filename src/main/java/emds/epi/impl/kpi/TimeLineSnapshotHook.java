/*
 * Merges the KPI values of matching instances into one KpiAbsolute per instance. When a range
 * filter meets a time-line source, only snapshots inside the range are merged. Otherwise the
 * source's whole absolute is merged. Results are finalized by each instance's strategy when read.
 */
package emds.epi.impl.kpi;

import emds.epi.decl.server.kpi.KpiAbsolute;
import emds.epi.decl.server.kpi.KpiFilterCriteria;
import emds.epi.decl.server.kpi.KpiInstance;
import emds.epi.decl.server.kpi.KpiRangeFilter;
import emds.epi.decl.server.kpi.KpiSnapshot;

import java.util.List;

/**
 * This merges the values of the time line entries of {@link KpiInstance}
 * within a certain time range. you can for example query the min/max value
 * of a time range
 */
public class TimeLineSnapshotHook extends KpiFilterBase<KpiAbsolute> {

	final static long DELTA_12_HOUR_IN_MS = 6 * 60 * 60 * 1000;

	@Override
	protected KpiAbsolute createForEntry(KpiInstance keyEvent,
	        KpiSourceAbsolute kpiSourceAbsolute, KpiFilterCriteria filter) {
		return new KpiAbsolute(keyEvent);
	}

	@Override
	protected void onEventFound(KpiInstance keyEvent,
	        KpiAbsolute t, KpiSourceAbsolute base,
	        KpiFilterCriteria filter) {

		// Without a range filter, or for a source with no time line, there is nothing to restrict,
		// so the complete absolute is merged.
		if (!(filter instanceof KpiRangeFilter) || !(base instanceof KpiSourceTimeLine)) {
			keyEvent.getKpiType().getStrategy().mixIn(t.getValue(), base.getAbsolute());
			return;
		}

		KpiSourceTimeLine timeLine = (KpiSourceTimeLine) base;

		// Open bounds default to now and to 0, so an unset fromDate keeps all earlier snapshots.
		long toDate = System.currentTimeMillis();
		long fromDate = 0;

		if (filter instanceof KpiRangeFilter) {
			KpiRangeFilter range = (KpiRangeFilter) filter;
			if (range.getToDate() != null) {
				toDate = range.getToDate().getTime();
			}

			if (range.getFromDate() != null) {
				fromDate = range.getFromDate().getTime();
			}
		}

		// Divides the millisecond bounds by the KPI type's sample rate so they can be compared
		// with snapshot time indexes. For example, with a rate of 60000, a toDate of 125000
		// becomes 2 and a fromDate of 59999 becomes 0.
		toDate = toDate / timeLine.getKpiInstance().getKpiType().getSampleRate();
		fromDate = fromDate / timeLine.getKpiInstance().getKpiType().getSampleRate();

		for (KpiSnapshot entry : timeLine.getAll()) {
			
			// Both bounds are inclusive, so with the indexes from the example, snapshots 0, 1 and
			// 2 are merged.
			if(fromDate<=entry.getTimeIndex() && entry.getTimeIndex()<=toDate){
				keyEvent.getKpiType().getStrategy().mixIn(t.getValue(), entry.getValue());				
			}
		}
	}

	/**
	 * Finalization follows each result's own KPI type, as the merge did.
	 */
	private List<KpiAbsolute> finalizeValues() {

		List<KpiAbsolute> result = super.getResult();
		for (KpiAbsolute abs : result) {
			abs.getBusEvent().getKpiType().getStrategy().finalizeValue(abs.getValue());
		}

		return result;
	}

	@Override
	public List<KpiAbsolute> getResult() {
		return finalizeValues();
	}
}
