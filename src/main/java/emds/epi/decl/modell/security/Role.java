package emds.epi.decl.modell.security;

/**
 * A permission of a scenario, granted to credentials directly or through groups.
 */
public class Role extends SecurityElement<Role> {

    private static final long serialVersionUID = 1L;

    public Role(String scenarioID, long id, String alias) {
        super(scenarioID, alias);
    }
}
