package emds.epi.decl.server.event;

import emds.epi.decl.server.baseservices.data.EventSourceAction;
import emds.epi.decl.server.baseservices.data.EventSourceInfo;
import emds.epi.decl.server.housekeeping.EventActionHouseKeeping;
import emds.epi.decl.server.security.EventActionSecurity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Names of the event sources and of their actions, looked up by the ordinals an event stores.
 */
public class EventInfoHelper {

    private static final EventInfoHelper instance = new EventInfoHelper();

    private final Map<String, EventSourceAction> actions = new HashMap<String, EventSourceAction>();
    private final List<EventSourceInfo> sources = new ArrayList<EventSourceInfo>();

    private EventInfoHelper() {
        for (EventSource source : EventSource.values()) {
            List<EventSourceAction> sourceActions = new ArrayList<EventSourceAction>();
            for (Enum<?> action : actionsOf(source)) {
                EventSourceAction sourceAction = new EventSourceAction(action.name());
                actions.put(source.ordinal() + "/" + action.ordinal(), sourceAction);
                sourceActions.add(sourceAction);
            }
            sources.add(new EventSourceInfo(source.name(), Collections.unmodifiableList(sourceActions)));
        }
    }

    /**
     * The action enum of each source; a source without one of its own uses EventAction.
     */
    static Enum<?>[] actionsOf(EventSource source) {
        if (source == EventSource.SECURITY) {
            return EventActionSecurity.values();
        }
        if (source == EventSource.HOUSE_KEEPING) {
            return EventActionHouseKeeping.values();
        }
        return EventAction.values();
    }

    public static EventInfoHelper getInstance() {
        return instance;
    }

    /**
     * @return the actions keyed "source ordinal/action ordinal", e.g. "5/0"
     */
    public Map<String, EventSourceAction> getEventSourceActions() {
        return Collections.unmodifiableMap(actions);
    }

    /**
     * @return the action's name, null when the source has no such action
     */
    public String getAction(int source, int action) {
        EventSourceAction sourceAction = actions.get(source + "/" + action);
        return sourceAction == null ? null : sourceAction.getName();
    }

    public List<EventSourceInfo> getEventSources() {
        return Collections.unmodifiableList(sources);
    }
}
