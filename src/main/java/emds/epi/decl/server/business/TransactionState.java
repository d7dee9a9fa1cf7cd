package emds.epi.decl.server.business;

/**
 * Outcome of a business transaction check: AVAILABLE when it ran before, CREATED when it is new.
 */
public enum TransactionState {
    AVAILABLE, CREATED
}
