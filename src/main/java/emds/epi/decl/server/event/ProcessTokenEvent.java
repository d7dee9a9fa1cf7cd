package emds.epi.decl.server.event;

import emds.epi.decl.server.processengine.ProcessVariable;

import java.util.Set;

/**
 * An event of a token of a process instance at one activity, with the variables at that moment.
 */
public class ProcessTokenEvent extends Event {

    private static final long serialVersionUID = 1L;

    /**
     * Processor group of the token events.
     */
    public static final String TARGET = "TOKEN";

    private String processModell;
    private String processID;
    private String tokenID;
    private String activity;
    private String infoField;
    private Set<ProcessVariable> localVariables;
    private Set<ProcessVariable> processVariables;

    protected ProcessTokenEvent() {
    }

    /**
     * @param processModell the qualified name of the process model as "{scenario}name"
     * @param activity      the id of the activity within the model
     */
    public ProcessTokenEvent(EventType type, EventSource source, Enum<?> action, String processModell,
            String processID, String tokenID, String activity, String infoField, Set<ProcessVariable> localVariables,
            Set<ProcessVariable> processVariables) {
        super(type, source, action);
        this.processModell = processModell;
        this.processID = processID;
        this.tokenID = tokenID;
        this.activity = activity;
        this.infoField = infoField;
        this.localVariables = localVariables;
        this.processVariables = processVariables;
    }

    @Override
    public String getEventTarget() {
        return TARGET;
    }

    public String getProcessModell() {
        return processModell;
    }

    public String getProcessID() {
        return processID;
    }

    public String getTokenID() {
        return tokenID;
    }

    public String getActivity() {
        return activity;
    }

    public String getInfoField() {
        return infoField;
    }

    public Set<ProcessVariable> getLocalVariables() {
        return localVariables;
    }

    public Set<ProcessVariable> getProcessVariables() {
        return processVariables;
    }

    @Override
    public String toString() {
        return super.toString() + ": token " + tokenID + " of process " + processID + " at " + activity;
    }
}
