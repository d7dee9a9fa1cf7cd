/*
 * Describes a JAR archive of a scenario. Its bytes are read from the scenario archive once, when
 * the object is constructed. Its usage type and its three class-path flags are read from the
 * element's attributes.
 */
package emds.epi.impl.modell;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.modell.JarFile;

import org.w3c.dom.Element;

/**
 * {@code <element type="JarFile" file=".." archiveType=".." resolveJarInJar="true|false"
 * useJarContentFirst="true|false" useMatInfoClasspath="true|false"/>}; the archive type is
 * ANY_USAGE when not given.
 */
public class JarFileImpl extends ScenarioElementImpl<JarFile> implements JarFile {

    private final byte[] content;
    private final ArchiveType archiveType;

    public JarFileImpl(String processScenarioID, Element definition, ZipContainer archive) throws ConfigurationException {
        super(processScenarioID, definition);
        // The bytes named by the file attribute are read once, at construction, and held for the
        // object's lifetime.
        content = file(definition, "file", archive);
        String type = attribute("archiveType");
        // If the attribute is missing, the type is ANY_USAGE. A name that is not an enum constant
        // makes valueOf throw IllegalArgumentException.
        archiveType = type == null ? ArchiveType.ANY_USAGE : ArchiveType.valueOf(type);
    }

    public byte[] getContent() {
        return content;
    }

    public ArchiveType getArchiveType() {
        return archiveType;
    }

    public boolean isResolveJarInJar() {
        return flag("resolveJarInJar");
    }

    public boolean isUseJarContentFirst() {
        return flag("useJarContentFirst");
    }

    public boolean isUseMatInfoClasspath() {
        return flag("useMatInfoClasspath");
    }
}
