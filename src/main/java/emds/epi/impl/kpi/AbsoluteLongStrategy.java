/*
 * Keeps only the most recent long value of a KPI in a KpiIntegralValue. Each event stores its
 * value and adds one occurrence, and merging adds the source count but overwrites the value. A
 * window shift copies the first snapshot into the absolute value, or zeroes it when the list is
 * empty.
 */
package emds.epi.impl.kpi;

import emds.epi.decl.server.kpi.KpiIntegralValue;
import emds.epi.decl.server.kpi.KpiSnapshot;
import emds.epi.decl.server.kpi.KpiStrategy;
import emds.epi.decl.server.kpi.KpiValue;

import java.util.List;

public class AbsoluteLongStrategy implements KpiStrategy {

	public Class<?> getValueType() {
		return long.class;
	}

	public KpiValue createValue() {
		return new KpiIntegralValue();
	}

	public void onEventOccured(KpiValue snapshot) {
	}

	public void onEventOccured(KpiValue snapshot, long value) {
		snapshot.incrementOccurance();
		((KpiIntegralValue)snapshot).setValue(value);
	}

	public void onEventOccured(KpiValue snapshot, double value) {
		// The cast to long truncates toward zero, so 3.9 is stored as 3 and -3.9 as -3.
		onEventOccured(snapshot, (long)value);
	}
	
	@Override
	public void mixIn(KpiValue target, KpiValue source) {
		// The count accumulates while the value is replaced, so mixing several sources in order
		// leaves the value of the last one.
		target.incrementOccurance(source.getOccurance());
		((KpiIntegralValue)target).setValue(((KpiIntegralValue)source).getValue());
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
			intAbsVal.setOccurance(firstValue.getOccurance());
			intAbsVal.setValue(firstValue.getValue());
		}else{
			intAbsVal.setOccurance(0);
			intAbsVal.setValue(0);
		}	}
}
