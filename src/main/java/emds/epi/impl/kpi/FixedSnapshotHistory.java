/*
 * Holds a fixed window of KPI snapshots over a date range, one slot per sample period, stored
 * newest first. Incoming snapshots are merged into their slot with the strategy of the KPI type.
 */
package emds.epi.impl.kpi;

import emds.epi.decl.server.kpi.KpiInstance;
import emds.epi.decl.server.kpi.KpiSnapshot;
import emds.epi.decl.server.kpi.KpiStrategy;

/**
 * A collection for holding historical kpi snapshots.
 * Instances have sampleRate/timeIndex-positions. 
 */
public class FixedSnapshotHistory{
	
	private int size;
	private long sampleRate;
	private long fromTimeIndex;
	private long toTimeIndex;
	private KpiSnapshot[] values;
	
	private KpiStrategy strategy;
	
	public FixedSnapshotHistory(KpiInstance instance, long fromDate, long toDate){
		sampleRate = instance.getKpiType().getSampleRate();
		
		// Dates are divided by the sample rate, which must be nonzero; for example, rate 10 and
		// dates 25 to 57 give indexes 2 to 5 and a size of 4.
		fromTimeIndex = fromDate/sampleRate;
		toTimeIndex = (toDate)/sampleRate;
		
		size = (int) ((toTimeIndex-fromTimeIndex)+1);
		values = new KpiSnapshot[size];
		strategy = instance.getKpiType().getStrategy();
		
		long startVal = fromTimeIndex*sampleRate;
		// Slots fill from the end: in that example index 3 gets period 20-29 at time index 2, and
		// index 0 gets period 50-59 at time index 5.
		for(int i=size-1;i>=0;i--){
			values[i] = new KpiSnapshot(startVal, startVal+sampleRate-1, toTimeIndex - i, 
					instance.getKpiType().getStrategy().createValue());
			startVal+=sampleRate;
		}
	}
	
	public void addSnapshot(KpiSnapshot snapshot) {
		long timeIndex = snapshot.getTimeIndex();
		if(timeIndex>=fromTimeIndex && timeIndex<=toTimeIndex){
			// Maps a time index back to its reversed slot, so index 5 goes to 4-3-1=0; snapshots
			// outside the range are ignored.
			int index = size-(int)(timeIndex-fromTimeIndex)-1;
			strategy.mixIn(values[index].getValue(), snapshot.getValue());
		}
	}

	/**
	 * Return the start time index of this object
	 * @return The start time index
	 */
	public long getStartTimeIndex(){
		return fromTimeIndex;
	}
	
	public int getSize(){
		return size;
	}
	
	/**
	 * Returns the internal array, newest period first.
	 */
	public KpiSnapshot[] getEntries(){
		return values;
	}
	

	
	
}
