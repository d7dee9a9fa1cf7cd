package emds.epi.decl.modell.process;

/**
 * A node of a process model, such as an activity.
 */
public interface FlowObject {

    String getDisplayText();
}
