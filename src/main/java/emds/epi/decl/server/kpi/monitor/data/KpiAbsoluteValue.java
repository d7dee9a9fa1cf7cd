/*
 * Serializable pair of a KPI instance's description and its value as the monitor receives them,
 * mirroring KpiAbsolute with plain data types; both fields stay null until set.
 */
package emds.epi.decl.server.kpi.monitor.data;

import java.io.Serializable;

/**
 * The value of one KPI instance.
 */
public class KpiAbsoluteValue implements Serializable {

    private static final long serialVersionUID = 1L;

    private KpiInstanceData kpiInstanceData;
    private KpiData data;

    public KpiInstanceData getKpiInstanceData() {
        return kpiInstanceData;
    }

    public void setKpiInstanceData(KpiInstanceData kpiInstanceData) {
        this.kpiInstanceData = kpiInstanceData;
    }

    public KpiData getData() {
        return data;
    }

    public void setData(KpiData data) {
        this.data = data;
    }
}
