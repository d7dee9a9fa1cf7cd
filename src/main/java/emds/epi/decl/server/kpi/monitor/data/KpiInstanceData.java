/*
 * Serializable monitor form of a KPI instance: the class identifier, its dimension values as a map
 * from dimension name to value, and copies of the class's sample rate, window size and time line
 * flag.
 */
package emds.epi.decl.server.kpi.monitor.data;

import java.io.Serializable;
import java.util.Map;

/**
 * A KPI instance as the monitor shows it: its class and the values of its dimensions.
 */
public class KpiInstanceData implements Serializable {

    private static final long serialVersionUID = 1L;

    private String eventClass;
    /**
     * Keyed by dimension name, so each name holds one value; NODE=node1 becomes the entry NODE ->
     * node1.
     */
    private Map<String, String> dimensions;
    private long sampleRate;
    private int windowSize;
    /**
     * Mirrors the timeLine setting of KpiClass.
     */
    private boolean timeline;

    public String getEventClass() {
        return eventClass;
    }

    public void setEventClass(String eventClass) {
        this.eventClass = eventClass;
    }

    public Map<String, String> getDimensions() {
        return dimensions;
    }

    public void setDimensions(Map<String, String> dimensions) {
        this.dimensions = dimensions;
    }

    public long getSampleRate() {
        return sampleRate;
    }

    public void setSampleRate(long sampleRate) {
        this.sampleRate = sampleRate;
    }

    public int getWindowSize() {
        return windowSize;
    }

    public void setWindowSize(int windowSize) {
        this.windowSize = windowSize;
    }

    public boolean isTimeline() {
        return timeline;
    }

    public void setTimeline(boolean timeline) {
        this.timeline = timeline;
    }
}
