/*
 * Implements SecurityPersistence by storing credentials, groups, roles and user state through
 * Hibernate, with HibernateWrapper converting in both directions. The table linking credentials to
 * scenarios is handled separately through JDBC, using SQL looked up by key from
 * SQLStatementRepository. Each operation opens its own HibernateContext or ConnectionContext and
 * releases it in finally, passing any caught exception to release. Failures are rethrown as
 * TechnicalException. Entities are looked up by the unique name of their NamedReference, and list
 * queries filter on a scenario column named by each caller. Every entity is evicted after use, so
 * callers always get detached objects. Writes to scenario relations depend on the current user's
 * "Scenario.SuperUser" permission.
 */
package emds.epi.impl.security.persistence;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.NamedReference;
import emds.epi.decl.modell.ReferenceFactory;
import emds.epi.decl.modell.security.Credential;
import emds.epi.decl.modell.security.Role;
import emds.epi.decl.modell.security.SecGroup;
import emds.epi.decl.modell.security.UserStateRecord;
import emds.epi.decl.server.security.SecurityContext;
import emds.epi.decl.server.security.SecurityPersistence;
import emds.epi.impl.security.ConnectionContext;
import emds.epi.impl.util.ResourceHelper;
import emds.util.LocalizedStringRepository;
import emds.util.SQLStatementRepository;
import emds.util.hibernate.HibernateContext;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.hibernate.Query;
import org.hibernate.Session;

public class SecurityPersistenceImpl implements SecurityPersistence {

    /**
     * Read once when the class loads. It takes one parameter, a scenario ID.
     */
    @SuppressWarnings("hiding")
    private static final String DELETE_SCENARIO_RELATIONS = SQLStatementRepository
            .get("emds.epi.impl.security.persistence.securitypersistenceimpl.SQL_DELETE_SCENARIO_RELATIONS");

    /**
     * Takes two parameters, the scenario ID first and then the user's unique name.
     */
    @SuppressWarnings("hiding")
    private static final String STORE_SCENARIO_RELATIONS = SQLStatementRepository
            .get("emds.epi.impl.security.persistence.securitypersistenceimpl.SQL_STORE_SCENARIO_RELATIONS");

    /**
     * Takes one parameter, the user's unique name.
     */
    @SuppressWarnings("hiding")
    private static final String DELETE_SCENARIO_RELATIONS_FOR_USER = SQLStatementRepository
            .get("emds.epi.impl.security.persistence.securitypersistenceimpl.SQL_DELETE_SCENARIO_RELATIONS_FOR_USER");

    /**
     * Takes the user's unique name; column 1 of each result row is read as a scenario ID.
     */
    @SuppressWarnings("hiding")
    private static final String SQL_SELECT_SCENARIO_IDS_FOR_USER = SQLStatementRepository
            .get("emds.epi.impl.security.persistence.securitypersistenceimpl.SQL_SELECT_SCENARIO_IDS_FOR_USER");

    /**
     * "OSC_SCENARIO" is the scenario property of CredentialData used in the HQL filter.
     */
    @Override
    public List<Credential> loadCredentials(String scenarioIdentifier) throws EpiBaseException {

        return HibernateWrapper.wrapCredentials(loadObjects(scenarioIdentifier, CredentialData.class, "OSC_SCENARIO"));
    }

    /**
     * The Hibernate row is removed first. If that throws, for example because no credential
     * exists, the scenario relation rows are left as they are.
     */
    @Override
    public void deleteCredential(NamedReference<Credential> credential) throws EpiBaseException {
        deleteObject(credential, CredentialData.class);
        removeScenarioRelationsForUser(credential);
    }

    @Override
    public void saveCredential(Credential credentialData) throws EpiBaseException {
        saveObject(HibernateWrapper.wrapCredential(credentialData));
    }

    /**
     * Saves the credential first and then replaces its scenario relations. Without super-user
     * permission the relation step returns silently.
     */
    @Override
    public void saveCredential(Credential credentialData, List<String> scenarioIDs) throws EpiBaseException {
        saveObject(HibernateWrapper.wrapCredential(credentialData));
        storeScenarioRelationsForUser(credentialData, scenarioIDs);

    }

    /**
     * saves the credential without storing the changes in the list of allowed scenarios
     *
     * @param credentialData
     * @throws EpiBaseException
     */
    public void updateCredential(Credential credentialData) throws EpiBaseException {
        // Uses Session.update instead of saveOrUpdate, so the credential is treated as an existing
        // row.
        updateObject(HibernateWrapper.wrapCredential(credentialData));
    }

    /**
     * updates the group data
     *
     * @param data
     * @throws EpiBaseException
     */
    public void updateGroup(SecGroup data) throws EpiBaseException {
        // Same update path as updateCredential, applied to a group.
        updateObject(HibernateWrapper.wrapGroup(data));
    }

    /**
     * Here the relations are replaced before the entity update, and in a separate JDBC context, so
     * they are already issued if the update then fails.
     */
    @Override
    public void updateCredential(Credential credentialData, List<String> scenarioIDs) throws EpiBaseException {
        storeScenarioRelationsForUser(credentialData, scenarioIDs);
        updateObject(HibernateWrapper.wrapCredential(credentialData));

    }

    /**
     * Returns null when no row matches, because loadObject returns null and wrapCredential passes
     * null through.
     */
    @Override
    public Credential loadCredential(NamedReference<Credential> reference) throws EpiBaseException {
        return HibernateWrapper.wrapCredential(
                loadObject(reference, CredentialData.class));
    }

    /**
     * "OSG_SCENARIO" is the scenario property of GroupData.
     */
    @Override
    public List<SecGroup> loadGroups(String scenarioIdentifier) throws EpiBaseException {
        return HibernateWrapper.wrapGroupData(loadObjects(scenarioIdentifier, GroupData.class, "OSG_SCENARIO"));
    }

    @Override
    public void saveGroup(SecGroup groupData) throws EpiBaseException {
        saveObject(HibernateWrapper.wrapGroup(groupData));
    }

    /**
     * Only the group row is deleted; no scenario relation rows are touched here.
     */
    @Override
    public void deleteGroup(NamedReference<SecGroup> credential) throws EpiBaseException {
        deleteObject(credential, GroupData.class);
    }

    @Override
    public SecGroup loadGroup(NamedReference<SecGroup> group) throws EpiBaseException {
        return HibernateWrapper.wrapGroup(loadObject(group, GroupData.class));
    }

    /**
     * Finds the user IDs linked to a group with direct SQL, then loads each one through
     * loadCredential, which opens its own Hibernate context for every row. Any failure, including
     * one during loadCredential, is wrapped as TechnicalException(e, true).
     */
    @Override
    public List<Credential> getMembersOfGroup(NamedReference<SecGroup> group) throws EpiBaseException {
        ConnectionContext conContext = new ConnectionContext();
        Connection connection = null;
        PreparedStatement statement = null;
        Exception lastExcept = null;
        ResultSet resSet = null;
        List<Credential> result = new ArrayList<Credential>();
        try {
            connection = conContext.getConnection();
            statement = connection.prepareStatement(
                    "select OUG_USER_ID from ORC_SEC_USER_GROUP_V2 where OUG_USER_ID like ? and OUG_GROUP_ID = ?");
            // The user IDs are unique names prefixed by their scenario. For scenario "S1" the
            // pattern is "S1:%", which matches every ID beginning with "S1:".
            statement.setString(1, group.getScenarioID() + ":%");
            statement.setString(2, group.getAlias());
            resSet = statement.executeQuery();
            // If a linked user ID has no credential row, loadCredential returns null and a null
            // element is added to the list.
            while (resSet.next()) {
                result.add(
                        loadCredential(ReferenceFactory.createNamedReferenceUniqueName(resSet.getString(1),
                                Credential.class)));
            }
            // Commits explicitly, even though this is a read-only query.
            connection.commit();
        } catch (Exception e) {
            lastExcept = e;
            throw new TechnicalException(e, true);

        } finally {
            ResourceHelper.close(statement);
            conContext.release(lastExcept);
        }
        return result;
    }

    @Override
    public List<Role> loadRoles(String scenarioIdentifier) throws EpiBaseException {
        // "OSR_SCENARIO" is the scenario property of RoleData.
        return HibernateWrapper.wrapRoles(loadObjects(scenarioIdentifier, RoleData.class, "OSR_SCENARIO"));
    }

    @Override
    public void saveRole(Role data) throws EpiBaseException {
        saveObject(HibernateWrapper.wrapRole(data));
    }

    /**
     * gets the credential for a given name, checks for name only
     */
    @Override
    public NamedReference<Credential> lookupCredential(String scenarioIdentifier, String credentialName)
            throws EpiBaseException {

        // Matches on scenario and name only; when several rows match, the first one in the list is
        // returned.
        HibernateContext hibernateContext = new HibernateContext();
        Session hibernate = hibernateContext.getHibernateSession();
        Query query = null;
        Exception lastError = null;
        try {
            query = hibernate.createQuery("from " + CredentialData.class.getCanonicalName()
                    + " where OSC_SCENARIO = ? and OSC_NAME = ?");
            query.setString(0, scenarioIdentifier);
            query.setString(1, credentialName);

            @SuppressWarnings("unchecked")
            List<CredentialData> result = query.list();
            // No match gives null rather than an exception.
            if (result == null || result.size() <= 0) {
                return null;
            }

            // Evicts every matched row so none stays attached to the session.
            for (CredentialData t : result) {
                hibernate.evict(t);
            }

            return ReferenceFactory.createNamedReferenceUniqueName(
                    result.get(0).getIdentifier(),
                    Credential.class);
        } catch (Exception e) {
            lastError = e;
            throw new TechnicalException(e, false);
        }

        finally {
            hibernateContext.release(lastError);
        }
    }

    @Override
    public void deleteRole(NamedReference<Role> role) throws EpiBaseException {
        deleteObject(role, RoleData.class);
    }

    /**
     * Uses saveOrUpdate keyed by the user's unique name, so the first call inserts and later calls
     * overwrite.
     */
    @Override
    public void saveUserState(UserStateRecord userState) throws EpiBaseException {
        saveObject(HibernateWrapper.wrapUserState(userState));

    }

    /**
     * The scenario column is joined into the HQL text, so it must be a plain property name like
     * the constants above; only the scenario ID is bound as a parameter. Returns an empty list
     * when nothing matches.
     */
    public <T> List<T> loadObjects(String scenarioIdentifier, Class<T> clazz, String scenarioColumn)
            throws EpiBaseException {
        HibernateContext hibernateContext = new HibernateContext();
        Session hibernate = hibernateContext.getHibernateSession();
        Query query = null;
        Exception lastError = null;
        try {
            query = hibernate.createQuery("from " + clazz.getCanonicalName() + " where " + scenarioColumn + " = ?");
            query.setString(0, scenarioIdentifier);
            @SuppressWarnings("unchecked")
            List<T> result = query.list();
            // Evicting each result detaches it, so later changes by the caller reach the database
            // only through saveObject or updateObject.
            for (T t : result) {
                hibernate.evict(t);
            }

            return result;
        } catch (Exception e) {
            lastError = e;
            throw new TechnicalException(e, false);
        }

        finally {
            hibernateContext.release(lastError);
        }
    }

    @Override
    public UserStateRecord loadUserState(NamedReference<Credential> reference) throws EpiBaseException {
        // Returns null when the user has no stored state.
        return HibernateWrapper.wrapUserState(loadObject(reference, HibUserState.class));

    }

    @Override
    public void deleteUserState(NamedReference<Credential> reference) throws EpiBaseException {

        deleteObject(reference, HibUserState.class);
    }

    /**
     * A missing row raises ConfigurationException inside the try, so the catch below wraps it in
     * TechnicalException as well.
     */
    private <T> void deleteObject(NamedReference<?> reference, Class<T> clazz) throws EpiBaseException {
        HibernateContext hibernateContext = new HibernateContext();
        Session hibernate = hibernateContext.getHibernateSession();

        Exception lastError = null;
        try {
            T dataObject = (T) hibernate.get(clazz, reference.getUniqueName());
            if (dataObject == null) {
                throw new ConfigurationException(LocalizedStringRepository.get("exception.{0}_not_configured",
                        new Object[]{reference.getUniqueName()}));
            }

            hibernate.delete(dataObject);
            // The flush runs the DELETE while the object is still attached; evicting first would
            // drop the pending delete.
            hibernate.flush();
            hibernate.evict(dataObject);

        } catch (Exception e) {
            lastError = e;
            throw new TechnicalException(e, false);
        }
        finally {
            hibernateContext.release(lastError);
        }
    }

    /**
     * Session.get returns null when no row has that key, so callers receive null rather than an
     * exception. Only errors thrown by Hibernate are wrapped here, and the message includes the
     * reference.
     */
    private <T> T loadObject(NamedReference<?> reference, Class<T> clazz) throws EpiBaseException {
        HibernateContext hibernateContext = new HibernateContext();
        Session hibernate = hibernateContext.getHibernateSession();
        Exception lastError = null;
        try {
            T data = (T) hibernate.get(clazz, reference.getUniqueName());
            hibernate.evict(data);
            return data;
        } catch (Exception e) {
            lastError = e;
            throw new TechnicalException("Failed to get data for " + reference, e, false);
        }
        finally {
            hibernateContext.release(lastError);
        }
    }

    /**
     * saveOrUpdate inserts or updates depending on the entity's state. The flush sends the SQL
     * before the object is evicted.
     */
    public void saveObject(Object dataObject) throws EpiBaseException {
        HibernateContext hibernateContext = new HibernateContext();
        Session hibernate = hibernateContext.getHibernateSession();
        Exception lastError = null;
        try {
            hibernate.saveOrUpdate(dataObject);
            hibernate.flush();
            hibernate.evict(dataObject);

        } catch (Exception e) {
            lastError = e;
            throw new TechnicalException(e, false);
        }
        finally {
            hibernateContext.release(lastError);
        }
    }

    /**
     * Session.update is used for entities that already exist; flush before evict for the same
     * reason as in saveObject.
     */
    public void updateObject(Object dataObject) throws EpiBaseException {
        HibernateContext hibernateContext = new HibernateContext();
        Session hibernate = hibernateContext.getHibernateSession();
        Exception lastError = null;
        try {
            hibernate.update(dataObject);
            hibernate.flush();
            hibernate.evict(dataObject);

        } catch (Exception e) {
            lastError = e;
            throw new TechnicalException(e, false);
        }
        finally {
            hibernateContext.release(lastError);
        }
    }

    /**
     * Deletes every scenario relation of one user; it has no permission check, unlike
     * storeScenarioRelationsForUser.
     */
    private void removeScenarioRelationsForUser(NamedReference<Credential> credential) throws EpiBaseException {
        ConnectionContext conContext = new ConnectionContext();
        Connection connection = null;
        PreparedStatement statement = null;
        Exception lastExcept = null;
        try {
            connection = conContext.getConnection();
            statement = connection.prepareStatement(DELETE_SCENARIO_RELATIONS_FOR_USER);
            statement.setString(1, credential.getUniqueName());
            statement.executeUpdate();
        } catch (Exception e) {
            lastExcept = e;
            throw new TechnicalException(e, true);

        } finally {
            ResourceHelper.close(statement);
            conContext.release(lastExcept);
        }
    }

    /**
     * replaces the scenario relations of the credential; only done for scenario super users
     *
     * @param scenarioIDs
     * @throws EpiBaseException
     */
    private void storeScenarioRelationsForUser(Credential credentialData, List<String> scenarioIDs)
            throws EpiBaseException {
        // Without the permission the method returns without touching anything, and the caller is
        // not told.
        if (!SecurityContext.hasUserPermission("Scenario.SuperUser")) {
            return;
        }
        ConnectionContext conContext = new ConnectionContext();
        Connection connection = null;
        PreparedStatement statementDelete = null;
        PreparedStatement statementStore = null;
        Exception lastExcept = null;

        String identifier = credentialData.getNamedReference().getUniqueName();
        try {
            connection = conContext.getConnection();
            // All existing relations are deleted, then one row is inserted per ID. A null or empty
            // list therefore leaves the user with no relations, and a repeated ID is inserted
            // twice.
            statementDelete = connection.prepareStatement(DELETE_SCENARIO_RELATIONS_FOR_USER);
            statementDelete.setString(1, identifier);
            statementDelete.executeUpdate();
            if (scenarioIDs != null) {
                statementStore = connection.prepareStatement(STORE_SCENARIO_RELATIONS);
                for (String id : scenarioIDs) {
                    statementStore.setString(1, id);
                    statementStore.setString(2, identifier);
                    statementStore.executeUpdate();
                }
            }
        } catch (Exception e) {
            lastExcept = e;
            throw new TechnicalException(e, true);

        } finally {
            ResourceHelper.close(statementDelete);
            ResourceHelper.close(statementStore);
            conContext.release(lastExcept);
        }
    }

    @Override
    public void removeUserRelationsForScenario(String scenarioID) throws EpiBaseException {
        ConnectionContext conContext = new ConnectionContext();
        Connection connection = null;
        PreparedStatement statement = null;
        Exception lastExcept = null;
        try {
            connection = conContext.getConnection();
            statement = connection.prepareStatement(DELETE_SCENARIO_RELATIONS);
            statement.setString(1, scenarioID);
            statement.executeUpdate();
        } catch (Exception e) {
            lastExcept = e;
            throw new TechnicalException(e, true);
        } finally {
            ResourceHelper.close(statement);
            conContext.release(lastExcept);
        }
    }

    @Override
    public void storeUserRelationsForScenario(String scenarioID) throws EpiBaseException {
        // When the current user does have "Scenario.SuperUser", the method returns here; only
        // users without it are linked to the scenario.
        if (SecurityContext.hasUserPermission("Scenario.SuperUser")) {
            return;
        }
        ConnectionContext conContext = new ConnectionContext();
        Connection connection = null;
        PreparedStatement statement = null;
        Exception lastExcept = null;
        try {
            connection = conContext.getConnection();
            statement = connection.prepareStatement(STORE_SCENARIO_RELATIONS);
            statement.setString(1, scenarioID);
            // Links the scenario to the caller's own ID taken from SecurityContext, not to any
            // passed-in user.
            statement.setString(2, SecurityContext.getCurrentUserID().getUniqueName());
            statement.executeUpdate();
            connection.commit();
        } catch (Exception e) {
            lastExcept = e;
            throw new TechnicalException(e, true);
        } finally {
            ResourceHelper.close(statement);
            conContext.release(lastExcept);
        }
    }

    @Override
    public List<String> getScenarioIdsForUser(NamedReference<Credential> ref) throws EpiBaseException {
        ConnectionContext conContext = new ConnectionContext();
        Connection connection = null;
        PreparedStatement statement = null;
        Exception lastExcept = null;
        ResultSet resSet = null;
        // Returns an empty list when the user has no relations; null is never returned.
        List<String> ids = null;
        try {
            connection = conContext.getConnection();
            statement = connection.prepareStatement(SQL_SELECT_SCENARIO_IDS_FOR_USER);
            statement.setString(1, ref.getUniqueName());
            resSet = statement.executeQuery();
            ids = new ArrayList<String>();
            while (resSet.next()) {
                ids.add(resSet.getString(1));
            }
            return ids;
        } catch (Exception e) {
            lastExcept = e;
            throw new TechnicalException(e, true);
        } finally {
            // The result set is closed before the statement, and then the connection context is
            // released.
            ResourceHelper.close(resSet);
            ResourceHelper.close(statement);
            conContext.release(lastExcept);
        }
    }

}
