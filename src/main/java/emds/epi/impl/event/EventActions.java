package emds.epi.impl.event;

/**
 * The class reprsents all orchestra actions which are monitorable.
 * Currently this is unspecified.
 */
public enum EventActions { TEST

}
