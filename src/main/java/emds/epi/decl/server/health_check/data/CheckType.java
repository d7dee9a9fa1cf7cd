package emds.epi.decl.server.health_check.data;

/**
 * The kind of a check; its name is the attribute "type" of the check element.
 */
public enum CheckType {
	DatabaseCheck, FileCheck
}
