package emds.epi.decl.server.security;

import java.io.Serializable;
import java.util.Set;

/**
 * What callers may know of a logged-in user: id, name and role aliases.
 */
public interface UserInfo extends PrincipalReference, Serializable {

    boolean hasRoles(String role);

    String getUserID();

    Set<String> getAllowedRoles();

    String getUserName();
}
