/*
 * Configures a toggle KPI class with a step amount for each business event type and a set of event
 * types that reset it; the relevant event types are the union of both.
 */
package emds.epi.decl.server.kpi;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * A KPI class that adds a step per configured event type and resets on the reset event types.
 */
public class KpiClassToggle extends KpiClass {

    private Map<BusinessEventType, Long> toggleConfig;
    private Set<BusinessEventType> resetEvents;

    public Map<BusinessEventType, Long> getToggleConfig() {
        return toggleConfig;
    }

    public void setToggleConfig(Map<BusinessEventType, Long> toggleConfig) {
        this.toggleConfig = toggleConfig;
    }

    public Set<BusinessEventType> getResetEvents() {
        return resetEvents;
    }

    public void setResetEvents(Set<BusinessEventType> resetEvents) {
        this.resetEvents = resetEvents;
    }

    @Override
    public Iterable<BusinessEventType> getRelevantBusinessEventTypes() {
        // Copies the toggle keys into a new set so that adding the reset types leaves the
        // configured map untouched; a type in both appears once, and a null map or set throws
        // here.
        Set<BusinessEventType> types = new HashSet<BusinessEventType>(toggleConfig.keySet());
        types.addAll(resetEvents);
        return types;
    }
}
