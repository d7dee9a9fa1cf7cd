package emds.epi.decl.server.documentation;

import emds.epi.decl.exceptions.EpiBaseException;

import java.util.Iterator;

/**
 * A folder of documentation entries: the root "." holds one container per scenario.
 */
public interface DocuContainer {

    String getName();

    String getFullName();

    DocuContainer getContainer(String name) throws EpiBaseException;

    /**
     * @return null for the root
     */
    DocuContainer getParent() throws EpiBaseException;

    DocuEntry createDocuEntry(String name);

    DocuEntry getEntry(String name) throws EpiBaseException;

    void removeAll() throws EpiBaseException;

    Iterator<DocuEntry> getEntries() throws EpiBaseException;
}
