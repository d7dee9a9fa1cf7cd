package emds.epi.decl.server.baseservices;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.JarFile;
import emds.epi.decl.modell.Reference;

import java.util.Collection;

/**
 * Service "ArchiveService": the class loaders of the deployed scenarios' archives.
 */
public interface ArchiveService extends ArchiveLoader, Service {

    /**
     * @return the parent of the scenarios' class loaders
     */
    ClassLoader getLibExtClassLoader() throws EpiBaseException;

    /**
     * @param reference the jar, null for the scenario's loader
     */
    ClassLoader getClassLoaderFromJar(String scenarioId, Reference<JarFile> reference) throws EpiBaseException;

    ClassLoader getScenarioClassLoader(String scenarioId) throws EpiBaseException;

    ClassLoader getFunctionArchiveClassLoader(String scenarioId) throws EpiBaseException;

    /**
     * @return the classes a loader of this service holds, none for any other loader
     */
    Collection<ArchiveEntry> getEntriesForClassLoader(ClassLoader classLoader) throws EpiBaseException;

    /**
     * Builds the scenario's loaders anew.
     */
    void invalidateScenario(String scenarioId) throws EpiBaseException;

    /**
     * @return a loader of the jar's functions that belongs to no scenario
     */
    FunctionLoader createSimpleFunctionLoader(String name, byte[] content) throws EpiBaseException;
}
