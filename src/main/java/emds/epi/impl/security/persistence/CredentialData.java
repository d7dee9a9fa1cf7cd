/*
 * Plain bean for one credential record: every setter only assigns its field and every getter
 * returns it as held, with no checks, defaults or copies, so a null passed in is stored and
 * returned unchanged.
 */
package emds.epi.impl.security.persistence;

import java.util.List;

/**
 * Stored credential, keyed by its unique name; groups and roles are aliases.
 */
public class CredentialData {

    /**
     * Null until set; nothing in this class enforces the uniqueness that the record's key relies
     * on.
     */
    private String identifier;
    private String name;
    private String scenario;
    private String type;
    private String description;
    /**
     * The setters store the caller's lists themselves, not copies, so later changes to such a list
     * show through getGroups and getRoles.
     */
    private List<String> groups;
    private List<String> roles;

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getScenario() {
        return scenario;
    }

    public void setScenario(String scenario) {
        this.scenario = scenario;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public List<String> getGroups() {
        return groups;
    }

    public void setGroups(List<String> groups) {
        this.groups = groups;
    }

    public List<String> getRoles() {
        return roles;
    }

    public void setRoles(List<String> roles) {
        this.roles = roles;
    }
}
