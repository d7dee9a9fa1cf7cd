/*
 * Sums long KPI values: each event adds its value to the running total and counts one occurrence,
 * and merging adds both totals and both counts. A window shift seeds the first snapshot with the
 * current absolute total.
 */
package emds.epi.impl.kpi;

import emds.epi.decl.server.kpi.KpiIntegralValue;
import emds.epi.decl.server.kpi.KpiSnapshot;
import emds.epi.decl.server.kpi.KpiStrategy;
import emds.epi.decl.server.kpi.KpiValue;

import java.util.List;

public class AdditiveLongStrategy implements KpiStrategy {

	public Class<?> getValueType() {
		return long.class;
	}

	public KpiValue createValue() {
		return new KpiIntegralValue();
	}

	/**
	 * A value-less event still counts as an occurrence but leaves the total unchanged.
	 */
	public void onEventOccured(KpiValue snapshot) {
		snapshot.incrementOccurance();
	}

	public void onEventOccured(KpiValue snapshot, long value) {
		snapshot.incrementOccurance();
		KpiIntegralValue kpi = (KpiIntegralValue) snapshot;
		kpi.add(value);
	}

	public void onEventOccured(KpiValue snapshot, double value) {
		onEventOccured(snapshot, (long)value);
	}
	
	@Override
	public void mixIn(KpiValue target, KpiValue source) {
		target.incrementOccurance(source.getOccurance());
		KpiIntegralValue kpiTarget = (KpiIntegralValue) target;
		KpiIntegralValue kpiSource = (KpiIntegralValue) source;
		// Example: target 5 and source 7 give 12, while the counts are added separately above.
		kpiTarget.setValue(kpiTarget.getValue()+kpiSource.getValue());
	}

	@Override
	public void finalizeValue(KpiValue value) {
		
	}

	@Override
	public boolean supportsGrouping() {
		return false;
	}

	@Override
	public void oWindowsShifted(KpiValue absValue, List<KpiSnapshot> data){
		KpiIntegralValue intAbsVal = (KpiIntegralValue) absValue;
		if(data.size()>0){
			KpiIntegralValue firstValue = (KpiIntegralValue) data.get(0).getValue();
			// Here data flows from the absolute value into the first snapshot, whose count is
			// reset to zero; an empty list changes nothing.
			firstValue.setOccurance(0);
			firstValue.setValue(intAbsVal.getValue());
		}
	}
}
