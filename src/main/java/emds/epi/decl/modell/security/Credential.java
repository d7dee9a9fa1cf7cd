package emds.epi.decl.modell.security;

import emds.epi.decl.modell.NamedReference;

import java.util.HashSet;
import java.util.Set;

/**
 * A user or technical account of a scenario with its roles, groups and authentication methods.
 * The type is the ordinal of a {@link CredentialType}.
 */
public class Credential extends SecurityElement<Credential> {

    private static final long serialVersionUID = 1L;

    private Set<NamedReference<Role>> roles = new HashSet<NamedReference<Role>>();
    private Set<NamedReference<SecGroup>> groups = new HashSet<NamedReference<SecGroup>>();
    private int credentialType;
    private Set<Authentication> authMethods = new HashSet<Authentication>();

    public Credential(String scenarioID, long id, String alias) {
        super(scenarioID, id, alias);
    }

    /**
     * A credential whose alias is its id.
     */
    public Credential(String scenarioID, long id) {
        this(scenarioID, id, String.valueOf(id));
    }

    /**
     * Gives the credential a new id, and with it a new alias and unique name.
     */
    public void assignNewLocalId(long id) {
        this.id = id;
        alias = String.valueOf(id);
    }

    public Set<NamedReference<Role>> getRoles() {
        return roles;
    }

    public void setRoles(Set<NamedReference<Role>> roles) {
        this.roles = roles;
    }

    public Set<NamedReference<SecGroup>> getGroups() {
        return groups;
    }

    public void setGroups(Set<NamedReference<SecGroup>> groups) {
        this.groups = groups;
    }

    public int getCredentialType() {
        return credentialType;
    }

    public void setCredentialType(int credentialType) {
        this.credentialType = credentialType;
    }

    public Set<Authentication> getAuthMethods() {
        return authMethods;
    }

    public void setAuthMethods(Set<Authentication> authMethods) {
        this.authMethods = authMethods;
    }
}
