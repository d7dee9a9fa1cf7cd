/*
 * Serializable monitor-side view of one credential. It holds two identifiers, a node ID, a
 * scenario, group and role memberships, a type and the authentication methods, all as strings or
 * string lists. The lists start as null and are stored and returned by reference, so callers must
 * not assume an empty list or a private copy.
 */
package emds.epi.decl.server.security.monitor.data;

import emds.epi.decl.basedata.ScenarioIdentifier;

import java.io.Serializable;
import java.util.List;

public class CredentialData implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * uniqueIdentifier and name are separate fields and are set independently; nothing here
     * derives one from the other.
     */
    private String uniqueIdentifier;
    private String name;
    private String nodeId;
    private ScenarioIdentifier scenario;
    /**
     * Groups and roles are plain strings, not references, so nothing in this class checks that the
     * named groups or roles exist.
     */
    private List<String> groups;
    private List<String> roles;
    private String type;
    /**
     * Also a plain string list; it shares no state with AuthenticationData.
     */
    private List<String> authMethods;
    private String description;

    public String getUniqueIdentifier() {
        return uniqueIdentifier;
    }

    public void setUniqueIdentifier(String uniqueIdentifier) {
        this.uniqueIdentifier = uniqueIdentifier;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNodeId() {
        return nodeId;
    }

    public void setNodeId(String nodeId) {
        this.nodeId = nodeId;
    }

    public ScenarioIdentifier getScenario() {
        return scenario;
    }

    public void setScenario(ScenarioIdentifier scenario) {
        this.scenario = scenario;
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

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public List<String> getAuthMethods() {
        return authMethods;
    }

    public void setAuthMethods(List<String> authMethods) {
        this.authMethods = authMethods;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
