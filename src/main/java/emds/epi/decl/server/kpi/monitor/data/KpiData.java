/*
 * Serializable form of one KPI value for the monitor: dataType tells which of longValue and
 * doubleValue holds the number, and timeIndex places the value in a time line.
 */
package emds.epi.decl.server.kpi.monitor.data;

import java.io.Serializable;

/**
 * A KPI value: data type 0 (occurrences only), 1 (double) or 2 (long), with its time index in a time line.
 */
public class KpiData implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 0 for occurrences only, 1 for double and 2 for long, mirroring the KpiStrategy value types
     * null, double.class and long.class; the number field that is not used stays 0.
     */
    private int dataType;
    private long occurance;
    private long longValue;
    private double doubleValue;
    private long timeIndex;

    public int getDataType() {
        return dataType;
    }

    public void setDataType(int dataType) {
        this.dataType = dataType;
    }

    public long getOccurance() {
        return occurance;
    }

    public void setOccurance(long occurance) {
        this.occurance = occurance;
    }

    public long getLongValue() {
        return longValue;
    }

    public void setLongValue(long longValue) {
        this.longValue = longValue;
    }

    public double getDoubleValue() {
        return doubleValue;
    }

    public void setDoubleValue(double doubleValue) {
        this.doubleValue = doubleValue;
    }

    public long getTimeIndex() {
        return timeIndex;
    }

    public void setTimeIndex(long timeIndex) {
        this.timeIndex = timeIndex;
    }
}
