/*
 * Holds a time index fixed at construction and a counter that starts at 0.
 */
package emds.epi.impl.kpi;

public class TimeEntry {

	long timeIndex;
	long counter;

	public TimeEntry(long timeIndex) {
		super();
		this.timeIndex = timeIndex;
	}

	public long getTimeIndex() {
		return timeIndex;
	}

	public long getCounter() {
		return counter;
	}



}
