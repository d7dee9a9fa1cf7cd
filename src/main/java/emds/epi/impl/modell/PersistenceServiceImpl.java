/*
 * Keeps the deployed process scenarios both in the database and in memory, keyed by unique ID.
 * Each scenario is parsed from its stored archive, and then any changed landscape values stored
 * for it are applied on top. Storing, removing and changing an entry write through the runtime
 * context's connection first and update memory afterwards. Each registers a transaction member
 * that puts the earlier in-memory state back if the transaction ends without committing. A
 * scenario being removed stays readable by ID until its transaction closes.
 */
package emds.epi.impl.modell;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.EnvironmentEntry;
import emds.epi.decl.modell.NamedReference;
import emds.epi.decl.modell.ProcessScenario;
import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.ScenarioElement;
import emds.epi.decl.modell.ScenarioElementInfo;
import emds.epi.decl.modell.ScenarioInfo;
import emds.epi.decl.modell.security.Credential;
import emds.epi.decl.server.baseservices.ConfigurationElement;
import emds.epi.decl.server.baseservices.PersistenceProvider;
import emds.epi.decl.server.baseservices.PersistenceService;
import emds.epi.decl.server.landscape.data.LandscapeEntryValue;
import emds.epi.decl.server.security.SecurityContext;
import emds.epi.impl.context.RuntimeContext;
import emds.epi.impl.context.TransactionAdapter;
import emds.epi.impl.util.ResourceHelper;
import emds.util.SQLStatementRepository;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The deployed scenarios, each stored with its archive in the table ORC_SCENARIO and held in
 * memory as read from it. The table is read when the service is configured. A change is written in
 * the runtime context's transaction and seen in memory at once; when the transaction does not
 * commit, memory is set back.
 */
public class PersistenceServiceImpl implements PersistenceService {

    /**
     * Every statement is looked up by key in the repository once, when the class is loaded.
     */
    static final String SQL_SELECT_SCENARIOS = SQLStatementRepository.get("emds.epi.impl.modell.persistenceserviceimpl.SQL_SELECT_SCENARIOS");
    static final String SQL_SELECT_ARCHIVE = SQLStatementRepository.get("emds.epi.impl.modell.persistenceserviceimpl.SQL_SELECT_ARCHIVE");
    static final String SQL_INSERT_SCENARIO = SQLStatementRepository.get("emds.epi.impl.modell.persistenceserviceimpl.SQL_INSERT_SCENARIO");
    static final String SQL_DELETE_SCENARIO = SQLStatementRepository.get("emds.epi.impl.modell.persistenceserviceimpl.SQL_DELETE_SCENARIO");
    static final String SQL_SELECT_LANDSCAPE_VALUES = SQLStatementRepository.get("emds.epi.impl.modell.persistenceserviceimpl.SQL_SELECT_LANDSCAPE_VALUES");
    static final String SQL_INSERT_LANDSCAPE_VALUE = SQLStatementRepository.get("emds.epi.impl.modell.persistenceserviceimpl.SQL_INSERT_LANDSCAPE_VALUE");
    static final String SQL_DELETE_LANDSCAPE_ENTRY = SQLStatementRepository.get("emds.epi.impl.modell.persistenceserviceimpl.SQL_DELETE_LANDSCAPE_ENTRY");
    static final String SQL_DELETE_LANDSCAPE_VALUES = SQLStatementRepository.get("emds.epi.impl.modell.persistenceserviceimpl.SQL_DELETE_LANDSCAPE_VALUES");

    /**
     * Deployed scenarios, keyed by the unique ID read from their archives.
     */
    private final Map<String, StreamBasedFileSystemScenario> scenarios = new ConcurrentHashMap<String, StreamBasedFileSystemScenario>();

    /** Removed in a transaction that has not ended: no longer listed, still read by id. */
    private final Map<String, StreamBasedFileSystemScenario> removed = new ConcurrentHashMap<String, StreamBasedFileSystemScenario>();

    /**
     * Each row yields column 1 as the file name, column 2 as the user and column 3 as the archive.
     * Each scenario's stored landscape values are applied before it is published in the map.
     */
    public void loadConfiguration(ConfigurationElement configurationElement) throws Exception {
        // The statement is prepared outside the try, so if preparing fails there is no statement
        // left for the finally block to close.
        PreparedStatement statement = connection().prepareStatement(SQL_SELECT_SCENARIOS);
        ResultSet result = null;
        try {
            result = statement.executeQuery();
            while (result.next()) {
                StreamBasedFileSystemScenario scenario = StreamBasedFileSystemScenario.read(result.getString(1), result.getBytes(3));
                scenario.setUserID(result.getString(2));
                readStoredEntries(scenario, null);
                // A later row with the same unique ID replaces the earlier one.
                scenarios.put(scenario.getUnqiueID(), scenario);
            }
        } finally {
            ResourceHelper.close(result);
            ResourceHelper.close(statement);
        }
    }

    /**
     * Only the deployed map is cleared.
     */
    public void releaseService() {
        scenarios.clear();
    }

    /**
     * The archive is parsed before anything is written, so a broken archive fails while the
     * database is still untouched.
     */
    public ProcessScenario storeScenario(String fileName, byte[] archive) throws EpiBaseException {
        StreamBasedFileSystemScenario scenario = StreamBasedFileSystemScenario.read(fileName, archive);
        NamedReference<Credential> user = SecurityContext.getCurrentUserID();
        // With no signed-in user the scenario is stored with a null user ID.
        scenario.setUserID(user == null ? null : user.getUniqueName());
        // The old row and its stored landscape values are deleted first, so redeploying replaces
        // the scenario and drops earlier changes to its entries.
        delete(scenario.getUnqiueID());
        PreparedStatement statement = null;
        try {
            statement = connection().prepareStatement(SQL_INSERT_SCENARIO);
            statement.setString(1, scenario.getUnqiueID());
            statement.setString(2, fileName);
            statement.setString(3, scenario.getUserID());
            statement.setTimestamp(4, new Timestamp(System.currentTimeMillis()));
            statement.setBytes(5, archive);
            statement.executeUpdate();
        } catch (SQLException e) {
            // When the insert fails, memory still holds the previous version, because memory is
            // only changed after this point.
            throw new TechnicalException("Failed to store scenario " + scenario.getUnqiueID(), e, false);
        } finally {
            ResourceHelper.close(statement);
        }
        // Memory changes only after the row is written. A rollback later puts back the version
        // that was replaced.
        changeInMemory(scenario.getUnqiueID(), scenario);
        return scenario;
    }

    public void removeScenario(final String scenarioId) throws EpiBaseException {
        delete(scenarioId);
        // The scenario is fetched before changeInMemory removes it, so that it can be parked in
        // removed.
        StreamBasedFileSystemScenario scenario = scenarios.get(scenarioId);
        changeInMemory(scenarioId, null);
        if (scenario != null) {
            // Parked here, the scenario is still found by ID and by the class loader while the
            // transaction runs.
            removed.put(scenarioId, scenario);
            // This member runs on close whatever the outcome. If the transaction did not commit,
            // the adapter registered by changeInMemory has already restored the scenario to the
            // deployed map.
            RuntimeContext.obtainContext().registerMember(new TransactionAdapter() {
                public void close() {
                    removed.remove(scenarioId);
                }
            });
        }
    }

    /**
     * @return the scenario, also while it is being removed
     */
    StreamBasedFileSystemScenario scenario(String scenarioId) {
        StreamBasedFileSystemScenario scenario = scenarios.get(scenarioId);
        // Deployed scenarios take precedence. The removed map is checked only when the ID is not
        // deployed.
        return scenario == null ? removed.get(scenarioId) : scenario;
    }

    /**
     * @return the deployed scenarios and the ones being removed
     */
    Collection<StreamBasedFileSystemScenario> getScenariosWithRemoved() {
        // A new list, so callers may iterate it while the maps are changing.
        List<StreamBasedFileSystemScenario> all = new ArrayList<StreamBasedFileSystemScenario>(scenarios.values());
        all.addAll(removed.values());
        return all;
    }

    /**
     * Deletes the scenario row and all of its stored landscape values. The first statement is
     * closed explicitly before the second is prepared.
     */
    private void delete(String scenarioId) throws EpiBaseException {
        PreparedStatement statement = null;
        try {
            statement = connection().prepareStatement(SQL_DELETE_SCENARIO);
            statement.setString(1, scenarioId);
            statement.executeUpdate();
            statement.close();
            statement = connection().prepareStatement(SQL_DELETE_LANDSCAPE_VALUES);
            statement.setString(1, scenarioId);
            statement.executeUpdate();
        } catch (SQLException e) {
            throw new TechnicalException("Failed to remove scenario " + scenarioId, e, false);
        } finally {
            ResourceHelper.close(statement);
        }
    }

    /**
     * Puts the scenario in memory (null removes it) and sets the former one back when the
     * transaction ends without commit.
     */
    private void changeInMemory(final String scenarioId, StreamBasedFileSystemScenario scenario) {
        // put and remove both return the previous mapping. For example, redeploying v2 over v1
        // returns v1; a first deployment returns null.
        final StreamBasedFileSystemScenario former = scenario == null ? scenarios.remove(scenarioId)
                : scenarios.put(scenarioId, scenario);
        RuntimeContext.obtainContext().registerMember(new TransactionAdapter() {
            public void close() {
                // Any state other than committed restores memory. With a null former the ID is
                // removed; otherwise the former scenario is put back.
                if (getProtocollState() != STATE_COMMITTED) {
                    if (former == null) {
                        scenarios.remove(scenarioId);
                    } else {
                        scenarios.put(scenarioId, former);
                    }
                }
            }
        });
    }

    public byte[] loadScenarioArchive(String scenarioId) throws EpiBaseException {
        PreparedStatement statement = null;
        ResultSet result = null;
        try {
            statement = connection().prepareStatement(SQL_SELECT_ARCHIVE);
            statement.setString(1, scenarioId);
            result = statement.executeQuery();
            // Returns null when no row exists for the ID. Only the first row is read.
            return result.next() ? result.getBytes(1) : null;
        } catch (SQLException e) {
            throw new TechnicalException("Failed to load scenario " + scenarioId, e, false);
        } finally {
            ResourceHelper.close(result);
            ResourceHelper.close(statement);
        }
    }

    /**
     * Fetched from the runtime context on every call. The connection is never closed here.
     */
    private static Connection connection() throws EpiBaseException {
        return RuntimeContext.obtainContext().getContextObject("DATABASECONTEXT", Connection.class);
    }

    /**
     * Scenarios being removed are still returned here.
     */
    public ProcessScenario getProcessScenario(String scenarioId) {
        return scenario(scenarioId);
    }

    public ProcessScenarioReader getProcessScenarioReader(String scenarioId) {
        return scenario(scenarioId);
    }

    /**
     * Lists only deployed scenarios, not those being removed, as a copy.
     */
    public Collection<ScenarioInfo> getScenarios() {
        return new ArrayList<ScenarioInfo>(scenarios.values());
    }

    /**
     * Load methods also find scenarios being removed, while the list methods see only deployed
     * ones.
     */
    public <T extends ScenarioElement> PersistenceProvider<T> getPersistenceProvider(final Class<T> type) {
        return new PersistenceProvider<T>() {

            public List<T> loadScenarioElements(String scenarioId) {
                StreamBasedFileSystemScenario scenario = scenario(scenarioId);
                if (scenario == null) {
                    // Returns null for an unknown scenario, whereas the info listing below returns
                    // an empty list.
                    return null;
                }
                List<T> result = new ArrayList<T>();
                for (Reference<T> reference : scenario.getElements(type)) {
                    result.add(scenario.load(reference));
                }
                return result;
            }

            public List<ScenarioElementInfo<T>> listDeployedScenarioElementsWithInfo(String scenarioId) {
                List<ScenarioElementInfo<T>> result = new ArrayList<ScenarioElementInfo<T>>();
                StreamBasedFileSystemScenario scenario = scenarios.get(scenarioId);
                if (scenario != null) {
                    scenario.getInfos(type).forEach(result::add);
                }
                return result;
            }

            public T loadElementByID(Reference<? extends ScenarioElement> reference) {
                StreamBasedFileSystemScenario scenario = scenario(reference.getProcessScenarioID());
                ScenarioElement element = scenario == null ? null : scenario.load(reference);
                // Returns null when the element is missing or of a different type than the
                // provider's.
                return type.isInstance(element) ? type.cast(element) : null;
            }

            public void storeScenarioElement(String scenarioId, T element, Object hint) throws EpiBaseException {
                // The hint is ignored. storeEntry accepts only landscape entries.
                storeEntry(scenarioId, element);
            }

            public List<Reference<T>> listDeployedElements() {
                List<Reference<T>> result = new ArrayList<Reference<T>>();
                for (StreamBasedFileSystemScenario scenario : scenarios.values()) {
                    result.addAll(scenario.getElements(type));
                }
                return result;
            }

            public List<Reference<T>> listDeployedScenarioElements(String scenarioId) {
                StreamBasedFileSystemScenario scenario = scenarios.get(scenarioId);
                // Returns null for an unknown or removed scenario.
                return scenario == null ? null : scenario.getElements(type);
            }
        };
    }

    /**
     * Stores the property values of the changed landscape entry, which takes the place of the
     * deployed one in memory at once and is set back when the transaction does not commit.
     */
    private void storeEntry(String scenarioId, ScenarioElement element) throws EpiBaseException {
        // Scenarios being removed are excluded, since only the deployed map is consulted.
        final StreamBasedFileSystemScenario scenario = scenarios.get(scenarioId);
        if (!(element instanceof EnvironmentEntry) || scenario == null) {
            throw new TechnicalException("Only landscape entries of deployed scenarios are stored: " + element.getReference(), false);
        }
        EnvironmentEntry entry = (EnvironmentEntry) element;
        final Reference<?> reference = entry.getReference();
        // The current entry is captured before it is replaced, so a rollback can put it back.
        final ScenarioElement former = scenario.readEntry(reference);
        PreparedStatement statement = null;
        try {
            // The entry's old rows are deleted, then one row is inserted per property. Positions
            // count from 0 in property order, so two properties give rows 0 and 1. Every row
            // carries the same Y or N original flag.
            statement = connection().prepareStatement(SQL_DELETE_LANDSCAPE_ENTRY);
            statement.setString(1, scenarioId);
            statement.setLong(2, entry.getID());
            statement.executeUpdate();
            statement.close();
            // A single prepared statement is reused for all inserts, with its parameters set again
            // on each pass.
            statement = connection().prepareStatement(SQL_INSERT_LANDSCAPE_VALUE);
            int position = 0;
            for (LandscapeEntryValue value : entry.getProperties()) {
                statement.setString(1, scenarioId);
                statement.setLong(2, entry.getID());
                statement.setInt(3, position++);
                statement.setString(4, entry.isOriginal() ? "Y" : "N");
                statement.setString(5, value.getName());
                statement.setString(6, value.getValue());
                statement.executeUpdate();
            }
        } catch (SQLException e) {
            throw new TechnicalException("Failed to store landscape entry " + entry.getReference(), e, false);
        } finally {
            ResourceHelper.close(statement);
        }
        // The in-memory entry is replaced only after all rows are written. A SQL failure leaves
        // the old entry in place.
        scenario.replace(reference, entry);
        RuntimeContext.obtainContext().registerMember(new TransactionAdapter() {
            public void close() {
                if (getProtocollState() != STATE_COMMITTED) {
                    scenario.replace(reference, former);
                }
            }
        });
    }

    /**
     * Puts the stored values of the scenario's changed landscape entries, or only of the entry
     * given, in place of the archive's.
     */
    static void readStoredEntries(StreamBasedFileSystemScenario scenario, EnvironmentEntry only) throws EpiBaseException {
        // Insertion order follows the order in which the query first returns each entry ID. Each
        // ID's values stay in row order.
        Map<Long, List<LandscapeEntryValue>> values = new LinkedHashMap<Long, List<LandscapeEntryValue>>();
        Map<Long, Boolean> original = new HashMap<Long, Boolean>();
        PreparedStatement statement = null;
        ResultSet result = null;
        try {
            statement = connection().prepareStatement(SQL_SELECT_LANDSCAPE_VALUES);
            statement.setString(1, scenario.getUnqiueID());
            result = statement.executeQuery();
            while (result.next()) {
                Long id = result.getLong(1);
                if (!values.containsKey(id)) {
                    values.put(id, new ArrayList<LandscapeEntryValue>());
                }
                // Each row repeats the flag, so the last row for an ID sets it.
                original.put(id, "Y".equals(result.getString(2)));
                // Column 3 is passed as both the name and the description.
                values.get(id).add(new LandscapeEntryValue(result.getString(3), result.getString(4), result.getString(3)));
            }
        } catch (SQLException e) {
            throw new TechnicalException("Failed to read the landscape entries of " + scenario.getUnqiueID(), e, false);
        } finally {
            ResourceHelper.close(result);
            ResourceHelper.close(statement);
        }
        for (Map.Entry<Long, List<LandscapeEntryValue>> stored : values.entrySet()) {
            Reference<EnvironmentEntry> reference = new Reference<EnvironmentEntry>(scenario.getUnqiueID(), "EnvironmentEntry", stored.getKey());
            // With only set, every ID except that entry's is skipped. If load returns null for an
            // ID, that ID's values are skipped.
            EnvironmentEntry entry = only == null ? scenario.load(reference) : only.getID() == stored.getKey() ? only : null;
            if (entry != null) {
                entry.setProperties(stored.getValue());
                // The flag always exists for an ID that has values, because both maps are filled
                // from the same row.
                entry.setOriginal(original.get(stored.getKey()));
            }
        }
    }
}
