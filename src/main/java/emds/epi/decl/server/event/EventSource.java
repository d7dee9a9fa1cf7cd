package emds.epi.decl.server.event;

/**
 * Part of the server an event comes from. Events store the ordinal, so the order is fixed.
 */
public enum EventSource {
    UNDEFINED, COMMUNICATION_ENGINE, DOCUMENTATION_ENGINE, HOUSE_KEEPING, PROCESS_ENGINE, SECURITY
}
