/*
 * Averages long KPI values: events build a sum and an occurrence count, merging adds both, and
 * finalizeValue turns the sum into an integer mean. A window shift rebuilds the absolute value as
 * the raw sum of every snapshot's value and count, so it holds a sum rather than a mean until
 * finalized.
 */
package emds.epi.impl.kpi;

import emds.epi.decl.server.kpi.KpiIntegralValue;
import emds.epi.decl.server.kpi.KpiSnapshot;
import emds.epi.decl.server.kpi.KpiStrategy;
import emds.epi.decl.server.kpi.KpiValue;

import java.util.List;

public class AverageStrategy implements KpiStrategy {

	public Class<?> getValueType() {
		return long.class;
	}

	public KpiValue createValue() {
		return new KpiIntegralValue();
	}

	/**
	 * A value-less event is ignored and does not count toward the mean.
	 */
	public void onEventOccured(KpiValue snapshot) {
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
		kpiTarget.setValue(kpiTarget.getValue()+kpiSource.getValue());
	}

	@Override
	public void finalizeValue(KpiValue value) {
		KpiIntegralValue kpiTarget = (KpiIntegralValue) value;
		// Integer division truncates, so a sum of 30 over 4 occurrences becomes 7. With no
		// occurrences the value becomes -1, which also keeps the division from running on a zero
		// count.
		if(value.getOccurance()>0){
			kpiTarget.setValue(kpiTarget.getValue()/kpiTarget.getOccurance());
		}else{
			kpiTarget.setValue(-1);
		}
	}

	@Override
	public boolean supportsGrouping() {
		return true;
	}
	
	@Override
	public void oWindowsShifted(KpiValue absValue, List<KpiSnapshot> data) {

		long occurance = 0;
		long average = 0;
		KpiIntegralValue ints = null;
		
		KpiIntegralValue intAbsVal = (KpiIntegralValue) absValue;
		// Every snapshot contributes, so an empty list leaves both count and sum at zero.
		for(KpiSnapshot value: data){
			ints = (KpiIntegralValue) value.getValue();
			average += ints.getValue();
			occurance += ints.getOccurance();
		}
		
		intAbsVal.setOccurance(occurance);
		intAbsVal.setValue(average);
		
	}
}
