/*
 * Pairs one KPI instance with its sample rate and its snapshots, newest first; the instance is
 * fixed at construction, while the rate and the list are set afterwards and stay 0 and null until
 * then.
 */
package emds.epi.decl.server.kpi;

import java.util.List;

/**
 * The values of a KPI instance over time, newest first.
 */
public class KpiTimeLine {

    private final KpiInstance busEvent;
    private long sampleRate;
    private List<KpiSnapshot> snapshotList;

    public KpiTimeLine(KpiInstance busEvent) {
        this.busEvent = busEvent;
    }

    public KpiInstance getBusEvent() {
        return busEvent;
    }

    public long getSampleRate() {
        return sampleRate;
    }

    public void setSampleRate(long sampleRate) {
        this.sampleRate = sampleRate;
    }

    public List<KpiSnapshot> getSnapshotList() {
        return snapshotList;
    }

    public void setSnapshotList(List<KpiSnapshot> snapshotList) {
        this.snapshotList = snapshotList;
    }
}
