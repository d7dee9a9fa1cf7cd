package emds.epi.impl.kpi;

import emds.epi.decl.server.kpi.KpiFilterCriteria;
import emds.epi.decl.server.kpi.KpiInstance;
import emds.epi.decl.server.kpi.KpiRangeFilter;
import emds.epi.decl.server.kpi.KpiSnapshot;

/**
 * This collects the snapshots of the time line entries of {@link KpiInstance}
 * into a {@link FixedSnapshotHistory} covering the range of the filter
 * criteria.
 */
public class TimeLineHook extends KpiFilterBase<FixedSnapshotHistory> {

	final static long DELTA_12_HOUR_IN_MS = 6 * 60 * 60 * 1000;

	@Override
	protected FixedSnapshotHistory createForEntry(KpiInstance keyEvent,
			KpiSourceAbsolute entry, KpiFilterCriteria filter) {

		// Without a range filter, or for a missing bound, the range ends now and starts
		// DELTA_12_HOUR_IN_MS earlier. Each bound is replaced on its own.
		long toDate = System.currentTimeMillis();
		long fromDate = System.currentTimeMillis() - DELTA_12_HOUR_IN_MS;

		if (filter instanceof KpiRangeFilter) {
			KpiRangeFilter range = (KpiRangeFilter) filter;
			if (range.getToDate() != null) {
				toDate = range.getToDate().getTime();
			}

			if (range.getFromDate() != null) {
				fromDate = range.getFromDate().getTime();
			}
		}
		return new FixedSnapshotHistory(keyEvent, fromDate, toDate);
	}

	@Override
	protected void onEventFound(KpiInstance keyEvent,
			FixedSnapshotHistory t, KpiSourceAbsolute base,
			KpiFilterCriteria filter) {

		// ignore non timeline entries...
		if (!(base instanceof KpiSourceTimeLine)) {
			return;
		}

		KpiSourceTimeLine timeLine = (KpiSourceTimeLine) base;

		// No range check is made here. Every snapshot is handed over, and the bounds go to
		// FixedSnapshotHistory.
		for (KpiSnapshot entry : timeLine.getAll()) {
			t.addSnapshot(entry);
		}
	}

}
