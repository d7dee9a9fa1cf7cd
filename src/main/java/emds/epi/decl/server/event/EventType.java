package emds.epi.decl.server.event;

/**
 * Severity of an event. Events store the ordinal: INFO=0, WARNING=1, ERROR=2.
 */
public enum EventType {
    INFO, WARNING, ERROR
}
