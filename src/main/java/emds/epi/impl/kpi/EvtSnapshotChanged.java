/*
 * Log event that saves one snapshot of a source when processed.
 */
package emds.epi.impl.kpi;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.kpi.KpiSnapshot;

public class EvtSnapshotChanged extends EvtKpiUpdateLog {

	private KpiSnapshot snapshot;
	
	public EvtSnapshotChanged(KpiSourceAbsolute source, KpiSnapshot snapshot) {
		super(source);
		this.snapshot = snapshot;
	}

	@Override
	public boolean equals(Object arg0) {
		if(!(arg0 instanceof EvtSnapshotChanged))
			return false;
		
		EvtSnapshotChanged other = (EvtSnapshotChanged) arg0;
		// Source and snapshot are both compared by identity, not by content.
		return source == other.source && snapshot == other.snapshot;
	}

	@Override
	public int hashCode() {
		// Java shifts an int by only the low five bits of the distance, so a timeIndex of 27 gives
		// 5+27=32, masked to 0, and the source hash comes back unshifted.
		return source.hashCode()<<(int)(5+snapshot.getTimeIndex());
	}
	
	@Override
	public void process(KpiServiceImpl kpiService, KPIPersistence persistence) throws EpiBaseException {
		persistence.saveKpiSnapshot(source, snapshot);
	}

}
