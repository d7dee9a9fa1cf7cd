/*
 * Read access to the archives of deployed scenarios: list a scenario's jar references of one
 * archive type, resolve each to a JarFile with getJar, or fetch its compiled internal classes.
 */
package emds.epi.decl.server.baseservices;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.CompiledJavaClass;
import emds.epi.decl.modell.JarFile;
import emds.epi.decl.modell.Reference;

import java.util.List;

/**
 * Gives the archives and compiled classes of the deployed scenarios.
 */
public interface ArchiveLoader {

    JarFile getJar(Reference<JarFile> reference) throws EpiBaseException;

    List<Reference<JarFile>> getJarFiles(String scenarioId, JarFile.ArchiveType archiveType) throws EpiBaseException;

    List<CompiledJavaClass> getInternalClasses(String scenarioId) throws EpiBaseException;
}
