/*
 * Builds NFS-backed OrchestraFile objects from a path and an optional credential reference, and
 * turns a MalformedURLException into a TechnicalException.
 */
package emds.epi.impl.landscapedirectory;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.NamedReference;
import emds.epi.decl.modell.security.Credential;

import java.net.MalformedURLException;

public class NFSFileFactory implements FileSystemFactory {

	public OrchestraFile createFile(String filePath, NamedReference<Credential> security) throws EpiBaseException {
	    try {
	        return new NFSOrchestraFile(security, filePath);
        } catch (MalformedURLException e) {
            throw new TechnicalException("Failed to create NFS-File", e, false);
        }
	}

}
