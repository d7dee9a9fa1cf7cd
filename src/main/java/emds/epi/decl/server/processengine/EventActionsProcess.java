package emds.epi.decl.server.processengine;

/**
 * Actions of process events; the ordinal is the state a process instance is stored with.
 */
public enum EventActionsProcess {
	FINISH_PROCESS, ON_ABORT_PROCESS
}
