package emds.util;

import emds.epi.decl.modell.Reference;
import emds.epi.decl.server.event.ElementContext;
import emds.epi.decl.server.event.ErrorContext;
import emds.epi.decl.server.event.ScenarioContext;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Builds the contexts that system events carry.
 */
public class EventHelper {

    /**
     * @param action what was being done when the error happened, e.g. "user login"
     */
    public static ErrorContext createFromThrowable(String action, Throwable error) {
        StringWriter trace = new StringWriter();
        error.printStackTrace(new PrintWriter(trace));
        StackTraceElement[] stack = error.getStackTrace();
        StackTraceElement place = stack.length > 0 ? stack[0] : new StackTraceElement("", "", null, -1);
        return new ErrorContext(action, error.getMessage(), error.getClass().getName(), place.getClassName(),
                place.getMethodName(), place.getFileName(), place.getLineNumber(), trace.toString());
    }

    /**
     * @param description what the scenario was doing, e.g. "http"
     * @param scenarioId  the scenario's id, which is also its name here
     */
    public static ScenarioContext createScenarioContext(String description, String scenarioId,
            ElementContext initiator, ElementContext processor) {
        return new ScenarioContext(scenarioId, scenarioId, description, initiator, processor);
    }

    /**
     * @return the element's context by its reference, null for a null reference
     */
    public static ElementContext createElementContext(Reference<?> reference) {
        if (reference == null) {
            return null;
        }
        return new ElementContext(reference.getQualifiedName().getLocalPart(),
                reference.getQualifiedName().toString(), null, null);
    }
}
