// Stand-in for the outside alert framework: receives the values of the variables it subscribed to.
package soffico.alert.server.decl;

import soffico.alert.decl.VariableReference;

public interface AlertSubscriber {

    /**
     * @param variable the variable with the properties of this value
     */
    void publish(VariableReference variable, Object value);
}
