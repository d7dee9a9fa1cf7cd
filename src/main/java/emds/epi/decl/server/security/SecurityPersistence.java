/*
 * Declares the storage contract behind the security layer. Credentials, groups, roles and per-user
 * state records are loaded, saved and deleted, most of them addressed either by a NamedReference
 * or by a scenario identifier string. Credentials can also be stored together with a list of
 * scenario IDs. The user-to-scenario relation has its own store, remove and query methods, keyed
 * by scenario ID or by credential reference. Every method declares EpiBaseException, so callers
 * must handle storage failures as checked exceptions.
 */
package emds.epi.decl.server.security;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.NamedReference;
import emds.epi.decl.modell.security.Credential;
import emds.epi.decl.modell.security.Role;
import emds.epi.decl.modell.security.SecGroup;
import emds.epi.decl.modell.security.UserStateRecord;

import java.util.List;

/**
 * Storage of credentials, groups, roles, user states and the users' scenario relations.
 */
public interface SecurityPersistence {

    List<Credential> loadCredentials(String scenarioIdentifier) throws EpiBaseException;

    Credential loadCredential(NamedReference<Credential> reference) throws EpiBaseException;

    /**
     * Turns a credential name within one scenario into a NamedReference, the key type that
     * loadCredential, deleteCredential and the user-state methods accept.
     */
    NamedReference<Credential> lookupCredential(String scenarioIdentifier, String credentialName) throws EpiBaseException;

    void saveCredential(Credential credential) throws EpiBaseException;

    /**
     * This overload also takes a list of scenario IDs; updateCredential takes the same pair of
     * arguments.
     */
    void saveCredential(Credential credential, List<String> scenarioIDs) throws EpiBaseException;

    void updateCredential(Credential credential, List<String> scenarioIDs) throws EpiBaseException;

    void deleteCredential(NamedReference<Credential> credential) throws EpiBaseException;

    List<SecGroup> loadGroups(String scenarioIdentifier) throws EpiBaseException;

    SecGroup loadGroup(NamedReference<SecGroup> group) throws EpiBaseException;

    void saveGroup(SecGroup group) throws EpiBaseException;

    void deleteGroup(NamedReference<SecGroup> group) throws EpiBaseException;

    List<Credential> getMembersOfGroup(NamedReference<SecGroup> group) throws EpiBaseException;

    List<Role> loadRoles(String scenarioIdentifier) throws EpiBaseException;

    void saveRole(Role role) throws EpiBaseException;

    void deleteRole(NamedReference<Role> role) throws EpiBaseException;

    /**
     * User state is keyed by the credential reference, the same key that deleteUserState and
     * getScenarioIdsForUser use.
     */
    UserStateRecord loadUserState(NamedReference<Credential> reference) throws EpiBaseException;

    void saveUserState(UserStateRecord userState) throws EpiBaseException;

    void deleteUserState(NamedReference<Credential> reference) throws EpiBaseException;

    void removeUserRelationsForScenario(String scenarioID) throws EpiBaseException;

    /**
     * Relates the current user to the scenario.
     */
    void storeUserRelationsForScenario(String scenarioID) throws EpiBaseException;

    List<String> getScenarioIdsForUser(NamedReference<Credential> reference) throws EpiBaseException;
}
