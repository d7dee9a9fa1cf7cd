package emds.epi.decl.modell;

/**
 * A jar archive of a scenario.
 */
public interface JarFile extends ScenarioElement {

    /**
     * How the jar is used: ANY_USAGE jars join the scenario's class loader, FUNCTION_LIBRARY jars
     * its function loader, OWN_LOADER jars get a class loader of their own.
     */
    enum ArchiveType {
        ANY_USAGE, FUNCTION_LIBRARY, OWN_LOADER
    }

    Reference<JarFile> getReference();

    byte[] getContent();

    ArchiveType getArchiveType();

    /**
     * @return true when jars inside the jar are loaded too
     */
    boolean isResolveJarInJar();

    /**
     * @return true when the jar's classes come before those of the parent loader
     */
    boolean isUseJarContentFirst();

    /**
     * @return true when only the inner jars named in the manifest's class path are loaded
     */
    boolean isUseMatInfoClasspath();
}
