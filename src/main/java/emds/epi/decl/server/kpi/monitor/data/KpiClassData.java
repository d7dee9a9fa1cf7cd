/*
 * Serializable, mutable copy of the KPI class settings that the monitor lists: identifier,
 * description, class type, sample rate and window size.
 */
package emds.epi.decl.server.kpi.monitor.data;

import java.io.Serializable;

/**
 * A configured KPI class as the monitor shows it.
 */
public class KpiClassData implements Serializable {

    private static final long serialVersionUID = 1L;

    private String identifier;
    private String description;
    private String classType;
    /**
     * Uses the same unit as the sample rate of KpiClass, which KpiSnapshot divides time by to get
     * the time index.
     */
    private long sampleRate;
    private int windowSize;

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getClassType() {
        return classType;
    }

    public void setClassType(String classType) {
        this.classType = classType;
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
}
