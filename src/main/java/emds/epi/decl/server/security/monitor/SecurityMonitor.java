/*
 * Declares the administration service for monitor clients. It uses flat serializable data objects
 * (CredentialData, GroupData, RoleData, AuthenticationData, UserState, MonitorUser) and plain
 * strings where SecurityService uses domain types and references. loginUser returns a MonitorUser
 * for a user ID and password, and logOff takes no arguments. Listings are selected by
 * ScenarioIdentifier, while single users and groups are named by strings.
 */
package emds.epi.decl.server.security.monitor;

import emds.epi.decl.basedata.ScenarioIdentifier;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.baseservices.Service;
import emds.epi.decl.server.security.monitor.data.AuthenticationData;
import emds.epi.decl.server.security.monitor.data.CredentialData;
import emds.epi.decl.server.security.monitor.data.GroupData;
import emds.epi.decl.server.security.monitor.data.MonitorUser;
import emds.epi.decl.server.security.monitor.data.RoleData;
import emds.epi.decl.server.security.monitor.data.UserState;

import java.util.List;

/**
 * Administration of the security data for monitor clients (service "SecurityMonitor"). Users are
 * named by the unique name of their credential.
 */
public interface SecurityMonitor extends Service {

    MonitorUser loginUser(String userID, String password) throws EpiBaseException;

    void logOff();

    List<UserState> getUserStates(ScenarioIdentifier scenarioIdentifier) throws EpiBaseException;

    void resetUserState(String userId) throws EpiBaseException;

    List<CredentialData> getCredentials(ScenarioIdentifier scenarioIdentifier) throws EpiBaseException;

    /**
     * The authentication type is a plain string here, the same form that AuthenticationData holds
     * in its authenticationType field.
     */
    AuthenticationData getAuthenticationData(String type, String userIdentifier) throws EpiBaseException;

    void addCredential(CredentialData user, List<AuthenticationData> authList, List<String> scenarioIDs)
            throws EpiBaseException;

    /**
     * Same shape as addCredential, plus toRemove for the entries to drop.
     */
    void saveCredentials(CredentialData user, List<AuthenticationData> changeOrUpdate, List<String> toRemove,
            List<String> scenarioIDs) throws EpiBaseException;

    void removeCredentials(String identifier) throws EpiBaseException;

    /**
     * Both the scenario and the user are plain strings here, unlike getCredentials, which takes a
     * ScenarioIdentifier.
     */
    void copyCredential(String scenarioIdentifier, String userIdentifier) throws EpiBaseException;

    void changePassword(String userID, String oldPassword, String newPassword) throws EpiBaseException;

    List<GroupData> getGroups(ScenarioIdentifier scenarioIdentifier) throws EpiBaseException;

    void addGroup(GroupData group) throws EpiBaseException;

    void updateGroup(GroupData group) throws EpiBaseException;

    void deleteGroup(String group) throws EpiBaseException;

    List<RoleData> getRoles(ScenarioIdentifier scenarioIdentifier) throws EpiBaseException;
}
