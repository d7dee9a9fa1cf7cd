package emds.epi.decl.server.event;

/**
 * Actions of the sources that have no action enum of their own.
 */
public enum EventAction {
    UNDEFINED
}
