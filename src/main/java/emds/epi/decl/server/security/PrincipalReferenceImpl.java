/*
 * Immutable serializable PrincipalReference whose identifier, display name and user flag are fixed
 * at construction. isUser returning false marks a group.
 */
package emds.epi.decl.server.security;

import java.io.Serializable;

public class PrincipalReferenceImpl implements PrincipalReference, Serializable {

    private static final long serialVersionUID = 1L;

    private final String identifier;
    private final String displayName;
    private final boolean user;

    public PrincipalReferenceImpl(String identifier, String displayName, boolean user) {
        this.identifier = identifier;
        this.displayName = displayName;
        this.user = user;
    }

    public String getPrincipalIdentifier() {
        return identifier;
    }

    public String getDisplayName() {
        return displayName;
    }

    public boolean isUser() {
        return user;
    }
}
