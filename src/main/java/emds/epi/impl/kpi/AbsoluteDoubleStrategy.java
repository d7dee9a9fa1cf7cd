/*
 * Keeps only the most recent double value of a KPI. Each event overwrites the stored value and
 * adds one occurrence. Merging adds the source count but copies the source value over the target.
 * A window shift resets the absolute value from the first snapshot in the list.
 */
package emds.epi.impl.kpi;

import emds.epi.decl.server.kpi.KpiFloatValue;
import emds.epi.decl.server.kpi.KpiSnapshot;
import emds.epi.decl.server.kpi.KpiStrategy;
import emds.epi.decl.server.kpi.KpiValue;

import java.util.List;

public class AbsoluteDoubleStrategy implements KpiStrategy {

	public Class<?> getValueType() {
		return double.class;
	}

	public KpiValue createValue() {
		return new KpiFloatValue();
	}

	/**
	 * Events without a value are ignored here, so they are not even counted as occurrences.
	 */
	public void onEventOccured(KpiValue snapshot) {
	}

	public void onEventOccured(KpiValue snapshot, long value) {
		onEventOccured(snapshot, (double)value);
	}

	public void onEventOccured(KpiValue snapshot, double value) {
		snapshot.incrementOccurance();
		((KpiFloatValue)snapshot).setValue(value);
	}
	
	@Override
	public void mixIn(KpiValue target, KpiValue source) {
		target.incrementOccurance(source.getOccurance());
		((KpiFloatValue)target).setValue(((KpiFloatValue)source).getValue());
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
		// After a shift the absolute value mirrors the first snapshot, including its count; with
		// no snapshots both count and value drop to zero.
		KpiFloatValue intAbsVal = (KpiFloatValue) absValue;
		if(data.size()>0){
			KpiFloatValue firstValue = (KpiFloatValue) data.get(0).getValue();
			intAbsVal.setOccurance(firstValue.getOccurance());
			intAbsVal.setValue(firstValue.getValue());
		}else{
			intAbsVal.setOccurance(0);
			intAbsVal.setValue(0);
		}
	}
	
}
