package emds.epi.impl.landscapedirectory;

import emds.epi.decl.modell.NamedReference;
import emds.epi.decl.modell.security.Credential;

/**
 * Factory zum erzeugen von Objekten vom Typ OrchestraFile, um auf Dateien in einem lokalen Dateisystem zuzugreifen.
 */
public class LocalFileFactory implements FileSystemFactory {

	/**
	 * clientSecurity is not used for local files, and the path is passed on as given.
	 */
	public OrchestraFile createFile(String filePath, NamedReference<Credential> clientSecurity) {
		return new LocalOrchestraFile(filePath);
	}
}
