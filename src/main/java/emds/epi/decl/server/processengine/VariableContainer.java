package emds.epi.decl.server.processengine;

import java.util.Map;

/**
 * Named variables of a process, a token or a script.
 */
public interface VariableContainer {

    /**
     * @return the value of the variable, null when it is not set
     */
    Object getVariable(String name);

    /**
     * @return the variables by name
     */
    Map<String, Object> getProperties();
}
