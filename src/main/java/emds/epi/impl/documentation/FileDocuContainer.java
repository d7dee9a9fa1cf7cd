/*
 * Maps the abstract documentation container onto one directory. Entries and child containers are
 * built as File objects under workingDir, and each child keeps a link to its parent, so the parent
 * chain yields a slash-separated path name. Nothing here creates directories or files; files
 * appear only when an entry's output stream is opened.
 */
package emds.epi.impl.documentation;

import emds.epi.decl.server.documentation.DocuContainer;
import emds.epi.decl.server.documentation.DocuEntry;

import java.io.File;
import java.util.Iterator;

/**
 * Documentation operates on abstract Container objects. This
 * class implements a abstract container as a directory in file system.
 *
 */
public class FileDocuContainer implements DocuContainer {

    private File workingDir;
    private String scenarioID;
    private DocuContainer parent;

    public FileDocuContainer(DocuContainer parent, String scenarioID, File workingDir) {
        this.workingDir = workingDir;
        this.scenarioID = scenarioID;
        this.parent = parent;
    }

    public String getName() {
        return scenarioID;
    }

    /**
     * create a path like name.
     * 
     * @return the concatenated full name
     */
    public String getFullName() {
        // Recurses up the parent chain; e.g. a container "s1" whose parent is a root named "docu"
        // yields "docu/s1".
        if (parent != null)
            return parent.getFullName() + "/" + getName();
        else
            return getName();
    }

    public DocuEntry createDocuEntry(String fileName) {
        return new FileDocuEntry(this, fileName, new File(workingDir, fileName));
    }

    public DocuEntry getEntry(String entryName) {
        return new FileDocuEntry(this, entryName, new File(workingDir, entryName));
    }

    public void removeAll() {
        File parent = workingDir;

        File[] entries = parent.listFiles();
        // listFiles returns null when workingDir is not a directory or cannot be read, and in that
        // case nothing is deleted.
        if (entries == null) {
            return;
        } // end if

        for (File file : entries) {
            file.delete();
        } // end for

        parent.delete();
    }

    public Iterator<DocuEntry> getEntries() {

        return null;
    }

    public DocuContainer getContainer(String fileName) {
        return new FileDocuContainer(this, fileName, new File(workingDir, fileName));
    }

    public DocuContainer getParent() {
        return parent;
    }
} // end class
