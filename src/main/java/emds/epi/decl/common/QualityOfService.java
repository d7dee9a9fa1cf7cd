package emds.epi.decl.common;

/**
 * Whether a queued or timed piece of work survives a restart.
 */
public enum QualityOfService {
    VOLATILE, PERSISTENT
}
