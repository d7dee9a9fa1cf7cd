/*
 * Counts events and ignores their values, for KPIs where only the number of occurrences matters.
 * Single events, merges and window recomputation all work only on the occurrence count of a plain
 * KpiValue.
 */
package emds.epi.impl.kpi;

import emds.epi.decl.server.kpi.KpiSnapshot;
import emds.epi.decl.server.kpi.KpiStrategy;
import emds.epi.decl.server.kpi.KpiValue;

import java.util.List;

public class NullStrategy implements KpiStrategy {

	@Override
	public Class<?> getValueType() {
		return null;
	}

	@Override
	public KpiValue createValue() {
		return new KpiValue();
	}

	@Override
	public void onEventOccured(KpiValue snapshot) {
		snapshot.incrementOccurance();
	}

	@Override
	public void onEventOccured(KpiValue snapshot, long value) {
		snapshot.incrementOccurance();
	}

	@Override
	public void onEventOccured(KpiValue snapshot, double value) {
		snapshot.incrementOccurance();
	}

	@Override
	public void mixIn(KpiValue target, KpiValue source) {
		target.incrementOccurance(source.getOccurance());
	}

	@Override
	public void finalizeValue(KpiValue value) {
		// do noting in this case
	}

	@Override
	public boolean supportsGrouping() {
		return true;
	}

	@Override
	public void oWindowsShifted(KpiValue absValue, List<KpiSnapshot> data) {
		// The window's total is the sum of its snapshots' counts; an empty list gives 0.
		long occurance = 0;

		for (KpiSnapshot value : data) {

			occurance += value.getValue().getOccurance();
		}

		absValue.setOccurance(occurance);
	}

}
