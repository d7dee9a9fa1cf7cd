package emds.epi.impl.processengine;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Named values handed to a process or signal.
 */
public class LocalVars implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Map<String, Object> values;

    public LocalVars(Map<String, Object> values) {
        this.values = new HashMap<String, Object>(values);
    }
}
