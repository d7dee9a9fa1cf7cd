package emds.epi.decl.server.security;

/**
 * A user or a group found by name.
 */
public interface PrincipalReference {

    String getPrincipalIdentifier();

    String getDisplayName();

    boolean isUser();
}
