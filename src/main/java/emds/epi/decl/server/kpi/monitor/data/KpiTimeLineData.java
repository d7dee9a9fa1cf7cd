/*
 * Serializable monitor form of KpiTimeLine: the instance, the sample rate, the covered time span
 * and the snapshots converted to KpiData, newest first.
 */
package emds.epi.decl.server.kpi.monitor.data;

import java.io.Serializable;
import java.util.List;

/**
 * The time line of one KPI instance, newest value first.
 */
public class KpiTimeLineData implements Serializable {

    private static final long serialVersionUID = 1L;

    private KpiInstanceData kpiInstanceData;
    private long startTime;
    private long endTime;
    private long sampleRate;
    /**
     * Each entry carries its own time index, and KpiSnapshot defines the index as time divided by
     * the sample rate; so with a rate of 60000 an index of 5 covers the period starting at 300000.
     */
    private List<KpiData> snapshotList;

    public KpiInstanceData getKpiInstanceData() {
        return kpiInstanceData;
    }

    public void setKpiInstanceData(KpiInstanceData kpiInstanceData) {
        this.kpiInstanceData = kpiInstanceData;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public long getSampleRate() {
        return sampleRate;
    }

    public void setSampleRate(long sampleRate) {
        this.sampleRate = sampleRate;
    }

    public List<KpiData> getSnapshotList() {
        return snapshotList;
    }

    public void setSnapshotList(List<KpiData> snapshotList) {
        this.snapshotList = snapshotList;
    }
}
