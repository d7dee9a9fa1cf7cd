package emds.epi.impl.landscapedirectory;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.NamedReference;
import emds.epi.decl.modell.security.Credential;

import java.net.MalformedURLException;

public class SMBFileFactory implements FileSystemFactory
{
  /**
   * create a orchestra file referring to the filepath 
   * @param filePath
   * @param security can be null, then the default credentials are used
   * @return the created file
   */
  public OrchestraFile createFile( String filePath, NamedReference<Credential> security ) throws EpiBaseException
  {
    if( filePath.startsWith("smb:") == false)
    {
      // server and directory can only be specified with forward slash
      if( filePath.startsWith("\\\\"))
      {
        filePath = filePath.replace('\\', '/');
      }
      filePath = "smb:" + filePath;
    }
    
    // it is important to ensure that the path ends with a '/' because otherwise the 
    // smbfile class might perform some mapping internally
    if( filePath.endsWith("/") == false)
    {
      filePath = filePath + "/";
    }

    try
    {
      return new SMBOrchestraFile(security, filePath);
    } catch (MalformedURLException e)
    {
      // Only URL syntax errors are wrapped here. Credential lookup failures pass through as
      // EpiBaseException.
      throw new TechnicalException("Failed to create SMB-File", e, true);
    }
  }
}
