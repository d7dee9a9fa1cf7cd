/*
 * Immutable record of the error a process ended with: code, text, error and scenario context, and
 * the message. It is serializable so it can travel or be stored with the process.
 */
package emds.epi.decl.server.processengine;

import emds.epi.decl.server.event.ErrorContext;
import emds.epi.decl.server.event.ScenarioContext;
import emds.epi.decl.server.message.Message;

import java.io.Serializable;

/**
 * The error a process ended with: code and text, where it happened, and the message it was working on.
 */
public class ErrorObject implements Serializable {

    /**
     * Fixed version id, so that serialized instances stay readable as long as the fields do not
     * change.
     */
    private static final long serialVersionUID = 1L;

    private final String errorCode;
    private final String errorMessage;
    private final ErrorContext errorContext;
    private final ScenarioContext scenarioContext;
    private final Message message;

    /**
     * All five values are stored unchecked; any of them may be null, and the getters return them
     * exactly.
     */
    public ErrorObject(String errorCode, String errorMessage, ErrorContext errorContext,
            ScenarioContext scenarioContext, Message message) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
        this.errorContext = errorContext;
        this.scenarioContext = scenarioContext;
        this.message = message;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public ErrorContext getErrorContext() {
        return errorContext;
    }

    public ScenarioContext getScenarioContext() {
        return scenarioContext;
    }

    public Message getMessage() {
        return message;
    }
}
