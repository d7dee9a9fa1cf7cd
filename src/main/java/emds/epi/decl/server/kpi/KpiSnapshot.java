package emds.epi.decl.server.kpi;

/**
 * The value of a KPI in one period of its time line: time index = time / sample rate, and the
 * period's first and last millisecond.
 */
public class KpiSnapshot {

    private final long timeStampLower;
    private final long timeStampUpper;
    private final long timeIndex;
    private KpiValue value;

    public KpiSnapshot(long timeStampLower, long timeStampUpper, long timeIndex, KpiValue value) {
        this.timeStampLower = timeStampLower;
        this.timeStampUpper = timeStampUpper;
        this.timeIndex = timeIndex;
        this.value = value;
    }

    public long getTimeStampLower() {
        return timeStampLower;
    }

    public long getTimeStampUpper() {
        return timeStampUpper;
    }

    public long getTimeIndex() {
        return timeIndex;
    }

    public KpiValue getValue() {
        return value;
    }

    /**
     * Replaces the value by the given fresh one.
     */
    public void reset(KpiValue value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return timeIndex + ":" + value;
    }
}
