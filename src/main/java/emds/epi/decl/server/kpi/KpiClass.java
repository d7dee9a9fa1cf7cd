/*
 * Holds the mutable configuration of one KPI class as plain getters and setters, and subclasses
 * add only which business event types feed it. KpiAbsolute asks this class's strategy for a fresh
 * value, so the strategy must be set before values are made for its instances. KpiInstance
 * compares classes by object identity, so two instances match only when they share this very
 * object; changing a setter afterwards does not alter that match.
 */
package emds.epi.decl.server.kpi;

import java.util.Set;

/**
 * A configured KPI class: how its values are counted (strategy), sampled and kept.
 */
public abstract class KpiClass {

    private String identifier;
    private String description;
    private String eventGroup;
    /**
     * Divides time into periods: a KpiSnapshot's time index is the time divided by this rate.
     */
    private long sampleRate;
    private int windowSize;
    private boolean timeLine;
    private boolean resetOnStart;
    /**
     * Stays null until set, and KpiAbsolute's constructor calls createValue on it, so it must be
     * set before any value of this class is built.
     */
    private KpiStrategy strategy;
    private Set<KpiDimensionType> dimensions;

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

    public String getEventGroup() {
        return eventGroup;
    }

    public void setEventGroup(String eventGroup) {
        this.eventGroup = eventGroup;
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

    public boolean isTimeLine() {
        return timeLine;
    }

    public void setTimeLine(boolean timeLine) {
        this.timeLine = timeLine;
    }

    public boolean isResetOnStart() {
        return resetOnStart;
    }

    public void setResetOnStart(boolean resetOnStart) {
        this.resetOnStart = resetOnStart;
    }

    public KpiStrategy getStrategy() {
        return strategy;
    }

    public void setStrategy(KpiStrategy strategy) {
        this.strategy = strategy;
    }

    public Set<KpiDimensionType> getDimensions() {
        return dimensions;
    }

    public void setDimensions(Set<KpiDimensionType> dimensions) {
        this.dimensions = dimensions;
    }

    /**
     * @return the business event types whose events change the values of this class
     */
    public abstract Iterable<BusinessEventType> getRelevantBusinessEventTypes();
}
