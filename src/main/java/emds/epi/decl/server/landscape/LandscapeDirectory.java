package emds.epi.decl.server.landscape;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.EnvironmentEntry;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.server.baseservices.Service;

/**
 * The installed landscape entries of the deployed scenarios and their connection factories.
 */
public interface LandscapeDirectory extends Service {

    /**
     * @return the factory of the installed entry
     */
    <T extends ConnectionFactory> T getConnectionFactory(Reference<? extends EnvironmentEntry> referenceLandscapeEntry,
            Class<T> requiredClass) throws EpiBaseException;

    ConnectionFactory getConnectionByNameFactory(String scenarioID, String entryName, String typeName)
            throws EpiBaseException;

    /**
     * Installs the changed entry in place of its former state and tells the listeners.
     */
    void overwriteEnvironmentEntry(EnvironmentEntry environmentEntry) throws EpiBaseException;

    /**
     * @param scenario the scenario whose entries the listener hears of, null for all
     */
    void registerChangeListener(String scenario, LandscapeChangeListener listener);

    void removeChangeListener(String scenario, LandscapeChangeListener listener);

    /**
     * Tells the support providers of an entry that is tested, before and after the test.
     */
    void onTestStart(EnvironmentEntry context) throws EpiBaseException;

    void onTestEnd(EnvironmentEntry context) throws EpiBaseException;
}
