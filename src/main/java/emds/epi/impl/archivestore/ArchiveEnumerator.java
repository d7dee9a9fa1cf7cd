/*
 * Lists the ArchiveEntry items a class loader can enumerate.
 */
package emds.epi.impl.archivestore;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.baseservices.ArchiveEntry;

import java.util.Collection;

public interface ArchiveEnumerator {
    public Collection<ArchiveEntry> getAllClasses() throws EpiBaseException;
}
