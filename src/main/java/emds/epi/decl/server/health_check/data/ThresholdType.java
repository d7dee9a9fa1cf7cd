package emds.epi.decl.server.health_check.data;

/**
 * What the thresholds measure: the matching rows, files or bytes themselves, or their percentage of
 * all rows of the table, of all files or bytes of the folder.
 */
public enum ThresholdType {
	absolute, percent
}
