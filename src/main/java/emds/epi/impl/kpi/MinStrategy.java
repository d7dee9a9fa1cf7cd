/*
 * Keeps the smallest value seen as a long, together with its event count. The logic mirrors the
 * maximum strategy with the comparisons reversed, and a zero count means the value is not yet
 * meaningful.
 */
package emds.epi.impl.kpi;

import emds.epi.decl.server.kpi.KpiIntegralValue;
import emds.epi.decl.server.kpi.KpiSnapshot;
import emds.epi.decl.server.kpi.KpiStrategy;
import emds.epi.decl.server.kpi.KpiValue;

import java.util.List;

public class MinStrategy implements KpiStrategy {

	@Override
	public Class<?> getValueType() {
		return long.class;
	}

	@Override
	public KpiValue createValue() {
		return new KpiIntegralValue();
	}

	@Override
	public void onEventOccured(KpiValue snapshot) {

	}

	@Override
	public void onEventOccured(KpiValue snapshot, long value) {
		// Counting first makes the first event overwrite the initial value. A first event of 7
		// therefore stores 7, which keeps the stored 0 from acting as a false minimum.
		snapshot.incrementOccurance();
		KpiIntegralValue kpiTarget = (KpiIntegralValue) snapshot;

		if (kpiTarget.getValue() > value || kpiTarget.getOccurance() == 1) {
			kpiTarget.setValue(value);
		}
	}

	@Override
	public void onEventOccured(KpiValue snapshot, double value) {
		// The double is truncated toward zero before comparison; 2.7 becomes 2.
		onEventOccured(snapshot, (long) value);
	}

	@Override
	public void mixIn(KpiValue target, KpiValue source) {

		KpiIntegralValue kpiTarget = (KpiIntegralValue) target;
		KpiIntegralValue kpiSource = (KpiIntegralValue) source;
		// An empty target copies the source outright, because its own value would distort the
		// minimum. A source with a zero count is skipped.
		if (target.getOccurance() == 0) {

			target.incrementOccurance(source.getOccurance());
			kpiTarget.setValue(kpiSource.getValue());
		} else if (source.getOccurance() != 0) {

			target.incrementOccurance(source.getOccurance());
			if (kpiTarget.getValue() > kpiSource.getValue()) {
				kpiTarget.setValue(kpiSource.getValue());
			}
		}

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
		long occurance = 0;
		// minValue starts at 0, but the occurance == 0 test replaces it with the first snapshot's
		// value. An empty window therefore reports count 0 and value 0.
		long minValue = 0;
		KpiIntegralValue intAbsVal = (KpiIntegralValue) absValue;
		for (KpiSnapshot value : data) {
			KpiIntegralValue intVal = (KpiIntegralValue) value.getValue();
			if (occurance == 0 || minValue > intVal.getValue()) {
				minValue = intVal.getValue();
			}

			occurance += value.getValue().getOccurance();
		}

		intAbsVal.setOccurance(occurance);
		intAbsVal.setValue(minValue);
	}

}
