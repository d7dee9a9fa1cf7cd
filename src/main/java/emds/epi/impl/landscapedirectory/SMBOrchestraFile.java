package emds.epi.impl.landscapedirectory;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.NamedReference;
import emds.epi.decl.modell.security.AuthenticationType;
import emds.epi.decl.modell.security.Credential;
import emds.epi.decl.modell.security.PasswordAuthentication;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.security.SecurityService;
import emds.epi.impl.util.ResourceHelper;
import emds.util.StreamHelper;

import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import jcifs.CIFSContext;
import jcifs.Config;
import jcifs.Credentials;
import jcifs.context.SingletonContext;
import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileFilter;
import jcifs.smb.SmbFilenameFilter;

/**
 * allows to access smb files and access them as system file
 */
public class SMBOrchestraFile implements OrchestraFile
{
  /**
   * Together with the lock below, this makes the jcifs setup run once.
   */
  private static boolean configured = false;

  /** Configuration file to configure jcifs dialects at deployment time*/
  private final static String jcifsPropsFilename = "config/jcifs.properties";

  /** a Logger */
  protected final static Logger logger = Logger
          .getLogger("emds.runtime.file");

  /** context to create filesaccess on this file system */
  static CIFSContext context = null;

  static
  {
    // just one thread can do
    synchronized( jcifsPropsFilename )
    {
      if( configured == false)
      {
        ClassLoader classLoader = SMBOrchestraFile.class.getClassLoader();
        // If the resource is missing or unreadable, the error is logged and the default jcifs
        // context is used. configured is still set, so there is no second attempt.
        InputStream input = classLoader.getResourceAsStream(jcifsPropsFilename);
        try
        {
          Properties props = new Properties();
          props.load(input);
          SingletonContext.init(props);
          context = SingletonContext.getInstance();
          Config.getInt(props,  "jcifs.util.loglevel", -1);
        } catch (Exception e)
        {
          logger.log(Level.SEVERE, "failed to load jcifs.properties", e);
          context = SingletonContext.getInstance();
        } finally
        {
          ResourceHelper.close(input);
        }
        configured = true;
    }
      
    // Runs on every class initialization, independent of whether the properties were loaded.
    Config.registerSmbURLHandler();
    }
  }

  // share read, write and delete
  private int sharing = 7;

  public int getSharing()
  {
    return sharing;
  }
  
  public void setSharing( int sharing)
  {
    this.sharing = sharing;
  }
  
  private SmbFile file;

  /**
   *
   * @param file
   */
  public SMBOrchestraFile(SmbFile file)
  {
    this.file = file;
  }

  /**
   * Equality and hash use the path only, so handles opened with different credentials for the same
   * path are equal.
   */
  @Override
  public boolean equals(Object object)
  {
    if( object instanceof SMBOrchestraFile)
    {
      SMBOrchestraFile other = (SMBOrchestraFile)object;
      return other.getAbsolutePath().equals(getAbsolutePath());
    }
    return false;
  }
  
  @Override
  public int hashCode()
  {
    return getAbsolutePath().hashCode();
  }
  
  /**
   * creates a file with the security configured as reference
   * @param security
   * @param filePath
   * @throws MalformedURLException
   * @throws EpiBaseException 
   */
  public SMBOrchestraFile(NamedReference<Credential> security, String filePath) throws MalformedURLException, EpiBaseException
  {
    // A null reference means the context's default credentials; otherwise the credential is
    // resolved through the SecurityService each time a file is created.
    file = new SmbFile(filePath,security == null ? context.withDefaultCredentials() : context.withCredentials(createAuthentication( security)));
  }

  @Override
  public String toString()
  {
    return getAbsolutePath();
  }

  /**
   * checks whether the smb URL is correct, is does just check the host string for 
   * a few and rather simple syntax rules. Throws an exception if anything is wrong 
   * with the URL
   * @param filePath
   * @throws IOException
   */
  public static void validate(String filePath) throws IOException
  {
    // Must normalize the same way as SMBFileFactory.createFile, or validation and file creation
    // disagree.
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
      SmbFile file = new SmbFile(filePath,context);
      file.getCanonicalPath(); // getCanonicalPath
    }
    catch( RuntimeException e)
    {
      // Only runtime failures are mapped to this message. A MalformedURLException from the SmbFile
      // constructor propagates unchanged.
      throw new MalformedURLException("SMB URLs are like smb://host[:port]/share");
    }
  }

  /**
   * @param credential
   * @return the authentication, or null if no credential is given
   * @throws EpiBaseException 
   */
  private NtlmPasswordAuthentication createAuthentication( NamedReference<Credential> credential) throws EpiBaseException
  {
    if( credential == null)
    {
      return null;
    }
    SecurityService securityService = ServiceRegistry.getServiceInstance("SecurityService", SecurityService.class);
    Credential credentialData = securityService.lookupCredential( credential);
    // A credential without password data is a configuration error naming the user. The domain is
    // always passed as null.
    PasswordAuthentication passwordData = (PasswordAuthentication)securityService.getAuthenticationData(AuthenticationType.PASSWORD, credential);
    if( passwordData == null)
    {
      throw new ConfigurationException("Password authentication not configured for user " + credentialData.getName());
    }
 
    String user = passwordData.getUserName();
    return new NtlmPasswordAuthentication(context, null, user, passwordData.getPassword());
  }
  
  /**
   * impersonates the current operation from the authentication of the file. If the file uses no NTLM password authentication
   * the method returns null. 
   * @return null or authentication
   */
  public NtlmPasswordAuthentication impersonate()
  {
    // Returns the credentials this file was opened with, only when they are NTLM password
    // credentials.
    Credentials credentials = file.getContext().getCredentials();
    if( credentials instanceof NtlmPasswordAuthentication)
    {
      return (NtlmPasswordAuthentication)credentials;
    }
    return null;
  }
  
  public CIFSContext impersonateContext()
  {
    Credentials credentials = file.getContext().getCredentials();
    // Files derived from this one (parent, child entry, rename target) reuse its credentials, or
    // the defaults when it has none.
    return credentials == null ? context.withDefaultCredentials() : context.withCredentials(credentials);
  }
  
  /**
   * returns the name of the file
   */
  public String getName()
  {
    // jcifs reports directory names with a trailing '/', so "reports/" becomes "reports".
    String name = file.getName();
    if( name.endsWith("/"))
    {
      name = name.substring(0,name.length()-1);
    }
    return name;
  }

  /**
   * returns the absolute path of the file
   */
  public String getAbsolutePath()
  {
    return file.getPath();
  }

  /**
   * return the parent directory
   * @throws IOException
   */
  @Override
  public SMBOrchestraFile getParentDirectory() throws IOException
  {
    SmbFile smbFile = new SmbFile(file.getParent(),impersonateContext());
    return new SMBOrchestraFile(smbFile);
  }

  /**
   * create folder of this path
   * @throws IOException
   */
  public void mkdirs() throws IOException
  {
    try
    {
      file.mkdirs();
    } catch (SmbException smbe)
    {
      // name collision: folder exist, so it is ensured
      if( smbe.getNtStatus() == -1073741771)
      {
        return;
      }
      throw smbe;
    }
  }

  /**
   * Creates a child file entry in a directory, represented by this
   * @param name of the child to be created
   * @return handle to the new created file entry
   * @throws IOException
   */
  public OrchestraFile createEntry( String name) throws IOException
  {
    String dirPath = file.getCanonicalPath();  // getCanonicalPath
    if( dirPath.endsWith("/") == false)
    {
      dirPath = dirPath + '/';
    }
    return new SMBOrchestraFile(new SmbFile(dirPath + name,impersonateContext()));
  }

  /**
   * create a file. If the file exist, the method returns
   * false, otherwise it returns true 
   * @throws IOException
   */
  public boolean createNewFile() throws IOException
  {
    // dont work with exist, a creation of a file which already exist is not allowed
    try
    {
      file.createNewFile();
      return true;
    } catch( SmbException smbe)
    {
      // name collision: the file already exists
      if( smbe.getNtStatus() == -1073741771)
      {
        return false;
      }
      throw smbe;
    }
  }

  /**
   * checks whether the file exist
   * @throws IOException
   */
  public boolean exists() throws IOException
  {
    return file.exists();
  }

  /**
   * Directories always pass, whatever their names, so addFiles can descend into them. addFiles
   * never adds the directories themselves to the result.
   */
  private class  PatternOrDirFilter implements SmbFileFilter
  {
    private final Pattern pattern;
    
    public PatternOrDirFilter(Pattern pattern)
    {
      this.pattern = pattern;
    }
    
    @Override
    public boolean accept(SmbFile file) throws SmbException
    {
      if( pattern.matcher(file.getName()).matches()) { return true; }
      return file.isDirectory();
    }
  }
  
  public List<OrchestraFile> listFiles(Pattern pattern, int depth) throws IOException
  {
    if( isDirectory() == false)
    {
      throw new IOException( getAbsolutePath() + " is no directory");
    }

    List<OrchestraFile> result = new ArrayList<OrchestraFile>();
    
    SmbFileFilter filter = new PatternOrDirFilter(pattern);
    
    addFiles( result, file, filter, depth);
    return result;
  }
  
  /**
   * adds all files accepted by the filter to the result. A depth of 0 lists only
   * this directory, a negative depth descends into all subdirectories.
   * @param result
   * @param directory
   * @param filter
   * @param depth
   * @throws IOException
   */
  public static void addFiles( List<OrchestraFile> result, SmbFile directory, SmbFileFilter filter, int depth) throws IOException
  {
    // Depth counts the levels below this directory: 2 lists this one and two levels down. A
    // negative depth never reaches 0 and so descends without limit.
    SmbFile[] files = directory.listFiles(filter);
    if (files == null)
    {
      throw new IOException("failed to read directory " + directory.getPath());
    }

    List<SmbFile> dirs = new ArrayList<SmbFile>();
    
    // A directory's files are added before anything from its subdirectories.
    for( SmbFile file : files)
    {
      if( file.isDirectory())
      {
        if( depth != 0) { dirs.add(file); }
      } else
      {
        result.add( new SMBOrchestraFile(file));  
      }
    }
    
    for( SmbFile dir : dirs)
    {
      addFiles( result, dir, filter, depth -1);  
    }
 }
  
  
  /**
   * adapts a FilenameFilter, accepting every name if no filter is given
   *
   */
  private class SmbFilenameFilterWrapper implements SmbFilenameFilter
  {
    private FilenameFilter filter;
    
    public SmbFilenameFilterWrapper(FilenameFilter filter)
    {
      this.filter = filter;
    }
    
    @Override
    public boolean accept(SmbFile dir, String name) throws SmbException
    {
      if( filter == null) { return true; }
      // The directory argument is always null, so a FilenameFilter may only look at the name.
      return filter.accept(null, name);
    }
  }
  
  public OrchestraFile[] listFiles(FilenameFilter filter) throws IOException
  {
    if( isDirectory() == false)
    {
      throw new IOException( getAbsolutePath() + " is no directory");
    }
    
    // we need this filter to avoid nullpointer exceptions
    SmbFilenameFilter filenameFilter = new SmbFilenameFilterWrapper(filter);
    
    SmbFile[] files = file.listFiles(filenameFilter);
    if (files == null)
    {
      throw new IOException("failed to read directory " + file.getPath());
    }

    OrchestraFile[] result = new OrchestraFile[files.length];
    int pos = 0;
    
    for( SmbFile dirFile : files)
    {
      result[pos++] = new SMBOrchestraFile(dirFile);
    }
  
    return result;
  }

  /**
   * returns all files and direcotories lies below this directory
   * @throws IOException
   */
  public OrchestraFile[] listFiles() throws IOException
  {
    // Unlike the pattern variant, this returns directories as well as files and does not descend.
    if (file.isDirectory() == false)
    {
      throw new IOException(getAbsolutePath() + " is no directory");
    }
    SmbFile[] files = file.listFiles();
    if (files == null)
    {
      throw new IOException("failed to read directory " + file.getPath());
    }
    OrchestraFile[] result = new OrchestraFile[files.length];
    int pos = 0;
    for( SmbFile currentFile : files)
    {
      result[pos++] = new SMBOrchestraFile(currentFile);
    }
    return result;
  }

  public boolean isDirectory() throws IOException
  {
    return file.isDirectory();
  }

  /**
   * returns stream to read data
   * @throws IOException
   */
  public InputStream getInputStream() throws IOException
  {
    return file.getInputStream();
  }

  public String getFsProtocol()
  {
    return "SMB";
  }

  /**
   * create a stream for writing. If the file already exist
   * it will be truncated
   * @throws IOException
   */
  @Override
  public OutputStream getOutputStream() throws IOException
  {
    return file.getOutputStream();
  }

  @Override
  public OutputStream getOutputStreamForAppend() throws IOException
  {
    // Opens in append mode with the sharing flags from setSharing, by default read, write and
    // delete.
    return file.openOutputStream(true, sharing);
  } 
  /**
   * returns a stream which can be used to append to the end of a file
   * @throws IOException
   */
  public OrchestraOutputStream getOrchestraAppendStream() throws IOException
  {
    return NetworkOrchestraOutputStream.createInstance(this);
  } 

  /**
   * renames a file with keeping it the the parent folder. Returns a handle to the
   * renamed file. If the rename fails with a sharing violation null is returned
   * @param newFileName
   * @throws IOException
   */
  public OrchestraFile renameFile(String newFileName) throws IOException
  {
    // The renamed file stays in the same parent directory and keeps this file's credentials.
    SmbFile newFile = new SmbFile(new SmbFile(file.getParent(),impersonateContext()),newFileName);
    try
    {
      file.renameTo(newFile);
    } catch (SmbException smbe)
    {
      // sharing violation
      if( smbe.getNtStatus() == -1073741757)
      {
        // Callers must handle null for a sharing violation; every other failure propagates.
        return null;
      }
      throw smbe;
    }
    return new SMBOrchestraFile(newFile);
  }


  /**
   * Moving is done by copy and delete, so the target can be any OrchestraFile, not only one on the
   * same share.
   */
  public void moveTo(OrchestraFile newFile) throws IOException
  {
    InputStream in = null;
    OutputStream out = null;
    boolean copiedToTarget = false;
    try
    {
      // the file is copied to the target and deleted afterwards
      in = getInputStream();
      out = newFile.getOutputStream();
      StreamHelper.copyToStream(in, out);
      // Streams are nulled after closing so the finally block does not close them again.
      ResourceHelper.close(in);
      in = null;
      ResourceHelper.close(out);
      out = null;
      // Set only after both streams closed, so the cleanup below never removes a target whose copy
      // did not complete.
      copiedToTarget = true;
      delete();
    } finally 
    {
      ResourceHelper.close(in);
      ResourceHelper.close(out);
      // the source still exists, so the copy is removed again
      if( copiedToTarget && exists())
      {
        try
        {
          // Removes the copy while the source still exists, so only one copy remains. The
          // exception from delete still propagates.
          newFile.delete();
        }catch (Exception de)
        {
          String errMsg = "Deletion of local file " + toString() + " failed as well as deletion of already copied file " + newFile.toString();
          logger.log(Level.SEVERE, errMsg, de);
        }
      }
    }
  }

  /**
   * deletes a file (it is not a directory) it does not throw an exception if the file
   * is not found or the request is rejected as invalid parameter. However other exceptions,
   * like missing access won't be ignored.
   * @throws IOException
   */
  @Override
  public void delete() throws IOException
  {
    try
    {
      file.delete();
    } catch( SmbException smbe)
    {
      // object name not found or invalid parameter
      if( smbe.getNtStatus() == -1073741772 ||
          smbe.getNtStatus() == -1073741809)
      {
        return;
      }
      throw smbe;
    }
  }

  /**
   * returns size of fiel in bytes
   * @throws IOException
   */
  public long getSize() throws IOException
  {
    return file.length();
  }

  /**
   * returns last modification of a file in milliseconds since 1970
   * @throws IOException
   */
  public long getLastModified() throws IOException
  {
    return file.lastModified();
  }
}
