package emds.epi.decl.server.health_check.data;

/**
 * The outcome of a check: success, a crossed warning or error threshold, or a failure to run it.
 */
public enum ResultType {
	success, warning, error, failure
}
