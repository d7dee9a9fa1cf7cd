/*
 * Log event that tells persistence to release the snapshot at one time index of a source.
 */
package emds.epi.impl.kpi;

import emds.epi.decl.exceptions.EpiBaseException;

public class EvtWindowShitfted extends EvtKpiUpdateLog {

	protected long timeIndex;

	public EvtWindowShitfted(KpiSourceAbsolute source, long timeIndex) {
		super(source);
		this.timeIndex = timeIndex;
	}

	@Override
	public boolean equals(Object arg0) {
		if(!(arg0 instanceof EvtWindowShitfted))
			return false;
		
		EvtWindowShitfted other = (EvtWindowShitfted) arg0;
		// Events match on source identity and time index, so the same shift recorded twice
		// compares equal.
		return source == other.source && timeIndex == other.timeIndex;
	}

	@Override
	public int hashCode() {
		// As in EvtSnapshotChanged, only the low five bits of 5+timeIndex are used as the shift
		// distance.
		return source.hashCode()<<(int)(5+timeIndex);
	}

	@Override
	public void process(KpiServiceImpl kpiService, KPIPersistence persistence) throws EpiBaseException {
		persistence.releaseSnapshot(source, timeIndex);
	}

}
