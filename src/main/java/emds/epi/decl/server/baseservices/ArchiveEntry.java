package emds.epi.decl.server.baseservices;

import emds.epi.decl.modell.JarFile;
import emds.epi.decl.modell.Reference;

/**
 * A class or resource of a scenario's archive.
 */
public class ArchiveEntry {

    private final String className;

    /**
     * @param owner the jar holding the entry, null for a class of the scenario's Java files
     * @param className the class's name or the resource's path
     * @param kind "Java-Class", "Resource", or the URL of an inner jar
     */
    public ArchiveEntry(Reference<JarFile> owner, String className, String kind) {
        this.className = className;
    }

    public String getClassName() {
        return className;
    }
}
