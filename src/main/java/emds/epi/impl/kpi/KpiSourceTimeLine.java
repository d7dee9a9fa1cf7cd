package emds.epi.impl.kpi;

import emds.epi.decl.server.kpi.KpiInstance;
import emds.epi.decl.server.kpi.KpiSnapshot;
import emds.epi.impl.context.RuntimeContext;
import emds.epi.impl.context.RuntimeContextHandle;

import java.util.List;
import java.util.logging.Level;

/**
 * Adds a time line of snapshots, one per sample-rate period. Each event updates both the active
 * snapshot and the absolute value.
 */
public class KpiSourceTimeLine extends KpiSourceAbsolute {

	private int windowSize;					//!< window size for this time line
	private long sampleRate;				//!< delta in milliseconds until the next turn over
	private KpiSnapshot activeSnapshot;		//!< the actual used snapshot for kpi change operations
	private boolean listIsFalse;

	
	public KpiSourceTimeLine(KpiInstance instance, KpiServiceImpl kpiService) {
		super(instance, kpiService);
		windowSize = instance.getKpiType().getWindowSize();
		sampleRate = instance.getKpiType().getSampleRate();
		listIsFalse = true;
	}

	/**
	 * @param activeSnapshot to restore as base to proceed operations
	 */
	public void setLastActiveSnapshot(KpiSnapshot activeSnapshot){
		this.activeSnapshot = activeSnapshot;
	}
	
	@Override
	public void resetKpiValue(){
		super.resetKpiValue();
		KpiSnapshot snapshot = getActiveSnapshot();
		snapshot.reset(strategy.createValue());
		kpiService.onValueChanged(new EvtSnapshotChanged(this, snapshot));
	}
	
	@Override
	public void onEventOccured(){
		KpiSnapshot snapshot = getActiveSnapshot();
		// The snapshot is fetched first, which may shift the window. Only then does the absolute
		// value change, and the snapshot event is sent after the update-log event.
		strategy.onEventOccured(snapshot.getValue());	
		super.onEventOccured();
		kpiService.onValueChanged(new EvtSnapshotChanged(this, snapshot));
	}


	@Override
	public void onEventOccured(long value){
		KpiSnapshot snapshot = getActiveSnapshot();
		strategy.onEventOccured(snapshot.getValue(), value);
		super.onEventOccured(value);
		kpiService.onValueChanged(new EvtSnapshotChanged(this, snapshot));
	}
	
	@Override
	public void onEventOccured(double value){
		KpiSnapshot snapshot = getActiveSnapshot();
		strategy.onEventOccured(snapshot.getValue(), value);
		super.onEventOccured(value);
		kpiService.onValueChanged(new EvtSnapshotChanged(this, snapshot));
	}
	
	public void shiftWindow(){
		// For example, now 1000000 ms with sampleRate 1000 and windowSize 60 gives index 1000 - 60
		// = 940.
		long lastIndex = System.currentTimeMillis()/sampleRate - windowSize;
		List<KpiSnapshot> snapshots;
		try {
			snapshots = getAll();
		} catch (IllegalStateException e) {
			// Without the stored history the absolute value is kept as it is, not rebuilt from nothing.
			KpiServiceImpl.logger.log(Level.WARNING, "Window shift of " + getKpiInstance() + " skipped", e);
			return;
		}
		strategy.oWindowsShifted(getAbsolute(), snapshots);
		kpiService.onValueChanged(new EvtWindowShitfted(this, lastIndex));
	}
	

	/**
	 * Synchronized so concurrent events roll over at most once per period. shiftWindow runs while
	 * the old snapshot is still active, so getAll still merges it in.
	 */
	private synchronized KpiSnapshot getActiveSnapshot(){
		long timeStamp = System.currentTimeMillis();
		long timeIndex = timeStamp/sampleRate;
		
		if(listIsFalse){
		}
		
		if(activeSnapshot != null && activeSnapshot.getTimeIndex() == timeIndex)
			return activeSnapshot;
		shiftWindow();

		// Period bounds. For example, timeStamp 12345 at sampleRate 1000 gives lower 12000, upper
		// 12999 and time index 12.
		long lower = (timeStamp/sampleRate)*(sampleRate);
		long upper = lower + sampleRate -1; 

		activeSnapshot = new KpiSnapshot(lower, upper, timeStamp/sampleRate, strategy.createValue());
		return activeSnapshot;
	}
	
	/**
	 * Merges the active snapshot into the stored list, which is assumed to be in descending time
	 * index. A matching index is replaced, and otherwise it is inserted before the first lower
	 * index.
	 */
	public List<KpiSnapshot> getAll(){
		// Events may be reported outside a runtime context; the stored snapshots are then read in
		// one of their own, as onValueChanged writes them.
		RuntimeContextHandle handle = RuntimeContext.isActive() ? null : RuntimeContext.createContext(true);
		try {
			List<KpiSnapshot> snapshots = kpiService.getPersistence().loadSnapshotList(this);
		
			if(activeSnapshot != null){
				if(snapshots.size() != 0){
					for(int i = 0; i < snapshots.size(); i++){
						if(snapshots.get(i).getTimeIndex() == activeSnapshot.getTimeIndex()){
							snapshots.set(i,  activeSnapshot);
							return snapshots;
						}
						if(snapshots.get(i).getTimeIndex() < activeSnapshot.getTimeIndex()){
							snapshots.add(i, activeSnapshot);
							return snapshots;
						}
					}		
				}else {
					// An empty stored list gets the active snapshot appended. If every stored
					// index is higher, it is not added. Any exception is passed on to the caller.
					snapshots.add(activeSnapshot);
				}
			}
			return snapshots;
		} catch (Exception e) {
			throw new IllegalStateException("Could not load the snapshot list", e);
		} finally {
			if (handle != null)
				handle.close();
		}
	}
}
