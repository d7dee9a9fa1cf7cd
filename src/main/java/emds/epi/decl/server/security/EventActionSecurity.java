package emds.epi.decl.server.security;

/**
 * Actions of the security events (source SECURITY). Events store the ordinal.
 */
public enum EventActionSecurity {
    LOGIN_USER, LOGOFF_USER, CHECK_PERMISSTION
}
