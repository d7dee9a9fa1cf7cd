package emds.epi.impl.processengine;

import emds.epi.decl.server.processengine.VariableContainer;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Named values handed to a process or signal, or read back from a script. The names set since the
 * last {@link #invalidateChangeSet()} are its change set.
 */
public class LocalVars implements Serializable, VariableContainer {

    private static final long serialVersionUID = 1L;

    private final Set<String> changeSet = new HashSet<String>();

    private final Map<String, Object> values = new HashMap<String, Object>() {
        private static final long serialVersionUID = 1L;

        @Override
        public Object put(String name, Object value) {
            changeSet.add(name);
            return super.put(name, value);
        }
    };

    public LocalVars() {
    }

    public LocalVars(Map<String, Object> values) {
        this.values.putAll(values);
    }

    public Object getVariable(String name) {
        return values.get(name);
    }

    public Map<String, Object> getProperties() {
        return values;
    }

    /**
     * Takes the values as they are now as unchanged.
     */
    public void invalidateChangeSet() {
        changeSet.clear();
    }
}
