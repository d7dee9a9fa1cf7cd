package emds.epi.impl.landscapedirectory;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.NamedReference;
import emds.epi.decl.modell.security.Credential;

/**
 * Makes the files of one kind of file system.
 */
public interface FileSystemFactory {

    /**
     * @param security the credential to reach the file with, null for the default
     */
    OrchestraFile createFile(String path, NamedReference<Credential> security) throws EpiBaseException;
}
