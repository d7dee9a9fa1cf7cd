package emds.epi.decl.modell.security;

import emds.epi.decl.modell.NamedReference;

import java.util.HashSet;
import java.util.Set;

/**
 * A group of a scenario; its members get its roles.
 */
public class SecGroup extends SecurityElement<SecGroup> {

    private static final long serialVersionUID = 1L;

    private Set<NamedReference<Role>> roles = new HashSet<NamedReference<Role>>();

    public SecGroup(String scenarioID, long id, String alias) {
        super(scenarioID, alias);
    }

    public Set<NamedReference<Role>> getRoles() {
        return roles;
    }

    public void setRoles(Set<NamedReference<Role>> roles) {
        this.roles = roles;
    }
}
