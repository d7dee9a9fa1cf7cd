package emds.epi.decl.server.housekeeping;

/**
 * Actions of the events of the source HOUSE_KEEPING.
 */
public enum EventActionHouseKeeping {
	FINISHED, FAILED
}
