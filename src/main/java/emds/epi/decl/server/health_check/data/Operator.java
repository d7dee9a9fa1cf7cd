package emds.epi.decl.server.health_check.data;

/**
 * How the measured value is compared with a threshold: the threshold is crossed when the value is
 * greater, or less, than it.
 */
public enum Operator {
	greater, less
}
