// Stand-in for the outside alert framework: a source that publishes variable values to subscribers.
package soffico.alert.server.decl;

import java.util.Set;

import soffico.alert.decl.VariableReference;

public interface AlertPublisher {

    void subscribe(AlertSubscriber subscriber, Set<VariableReference> variables);

    void unsubscribe(AlertSubscriber subscriber);

    /**
     * Publishes the current states again, for a subscriber that lost them.
     */
    void resendEvents();
}
