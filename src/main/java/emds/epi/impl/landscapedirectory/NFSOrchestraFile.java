/*
 * Gives NFS files, reached through the XFile library, the same OrchestraFile operations as local
 * files. Each object pairs an XFile with a Unix uid/gid credential. The path-and-credential
 * constructor looks the credential up and logs in with it. Every child, parent or renamed object
 * is built with the two-argument constructor, so it shares that credential. Listings, streams and
 * deletes go straight to the server. Appends are buffered locally through
 * NetworkOrchestraOutputStream, and moveTo always copies and then deletes instead of renaming.
 */
package emds.epi.impl.landscapedirectory;

import com.sun.nfs.XFileExtensionAccessor;
import com.sun.rpc.CredUnix;
import com.sun.xfile.XFile;
import com.sun.xfile.XFileInputStream;
import com.sun.xfile.XFileOutputStream;
import com.sun.xfile.XFilenameFilter;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.NamedReference;
import emds.epi.decl.modell.security.Credential;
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
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

public class NFSOrchestraFile implements OrchestraFile {
	
    protected final static Logger logger = Logger.getLogger("emds.runtime.file");
	
	private XFile nfsFile;
	/**
	 * The Unix identity shared with every object derived from this one; it is either set by
	 * createAuthentication or passed in.
	 */
	private CredUnix credUnix;

	/**
	 * Takes an XFile and a credential that already exist and does not log in again, so it serves
	 * for objects derived from an existing one.
	 */
	public NFSOrchestraFile(XFile nfsFile, CredUnix credUnix) {
	    this.nfsFile = nfsFile;
	    this.credUnix = credUnix;
	}
	
	public NFSOrchestraFile(NamedReference<Credential> security, String filePath) throws MalformedURLException, EpiBaseException {
	    if (!filePath.startsWith("nfs")) {
	        filePath = "nfs:" + filePath;
	    }
	    // The credential must be resolved before the XFile login below, which reads the uid, gid
	    // and group list from credUnix.
	    createAuthentication(security);
	    this.nfsFile = new XFile(filePath);
        XFileExtensionAccessor nfsx = (XFileExtensionAccessor) nfsFile.getExtensionAccessor();
        nfsx.loginUGID(credUnix.getUid(), credUnix.getGid(), credUnix.getGids());

    }
	
	@Override
    public boolean equals(Object object) {
		if (object instanceof NFSOrchestraFile) {
			NFSOrchestraFile other = (NFSOrchestraFile) object;
			// Equality and hashing use only the path, so two objects for the same file with
			// different credentials are equal.
			return other.getAbsolutePath().equals(getAbsolutePath());
		}
		return false;
	}
	
	@Override
    public int hashCode() {
    	return getAbsolutePath().hashCode();
    }

    @Override
    public String toString() {
        return getAbsolutePath();
    }

    private void createAuthentication(NamedReference<Credential> credential) throws EpiBaseException {
        // When there is no credential reference, a default CredUnix is used.
        if (credential == null) {
            this.credUnix = new CredUnix();
            return;
        }

        SecurityService securityService = ServiceRegistry.getServiceInstance(
                "SecurityService", SecurityService.class);
        
        Credential credentialData = securityService.lookupCredential(credential);
        String user = credentialData.getName();
        //Get the user and group from the name
        int groupChar = user.indexOf(':');
        // The credential name must have the form "uid:gid" with a non-empty uid; for example,
        // "1000:100" gives uid 1000 and gid 100. A missing colon, or a colon at index 0, is
        // rejected. Parts that are not numbers make Integer.parseInt throw NumberFormatException.
        if (groupChar <= 0) 
            throw new ConfigurationException("User-Settings for unix-user have to be in format userid:groupid");

        int userId = Integer.parseInt(user.substring(0, groupChar));
        int groupId = Integer.parseInt(user.substring(groupChar+1));
        this.credUnix = new CredUnix(userId, groupId);
    }
	
	public String getName() {
		return this.nfsFile.getName();
	}
	
	public String getAbsolutePath() {
		return this.nfsFile.getAbsolutePath();
	}
	
	@Override
	public NFSOrchestraFile getParentDirectory() {
	    XFile parentFile = new XFile(this.nfsFile.getParent());
		return new NFSOrchestraFile(parentFile, credUnix);
	}

	public void mkdirs() throws IOException {
		if (!this.nfsFile.mkdirs()) {
			if (!this.nfsFile.exists()) {
				throw new IOException("failed to create directory " + this.nfsFile.getAbsolutePath());
			}
		}
	}

	public OrchestraFile createEntry(String name) throws IOException {
		XFile newFile = new XFile(this.nfsFile, name);
		return new NFSOrchestraFile(newFile, credUnix);
	}

	public boolean createNewFile() throws IOException {
	    // The file is created by opening and then closing an append stream, which leaves a new
	    // empty file. An existing file is reported with false and left untouched.
	    if (exists()) {
	        return false;
	    }
	    OutputStream output = new XFileOutputStream(this.nfsFile, true);
	    output.close();
	    return true;
	}	

	public boolean exists() throws IOException {
		return this.nfsFile.exists();
	}
	
	@Override
	public void delete() throws IOException {
		// As with local files, a path that is already gone counts as deleted.
		if (!this.nfsFile.delete()) {
			if (this.nfsFile.exists()) {
				throw new IOException("Failed to delete file " + getAbsolutePath());
			}
		}		
	}
	
	/**
	 * Adapts a java.io.FilenameFilter to XFile listing. The wrapped filter receives null as its
	 * directory argument, and a null filter accepts every name.
	 */
	private class XFilenameFilterWrapper implements XFilenameFilter {
        private FilenameFilter filter;

        public XFilenameFilterWrapper(FilenameFilter filter) {
            this.filter = filter;
        }
	    
        public boolean accept(XFile dir, String name) {
            if (filter == null) { return true; }
            return filter.accept(null, name);
        }
	}
	
	public OrchestraFile[] listFiles() throws IOException {
		if (!isDirectory()) {
			throw new IOException(getAbsolutePath() + " is no directory");
		}
		// XFile.list returns names only, so each name is joined to this directory to build the
		// child object, which keeps this object's credential.
		String[] fileNames = this.nfsFile.list();
		if (fileNames == null) { 
			throw new IOException("failed to read directory " + this.nfsFile.getAbsolutePath());
		}
		OrchestraFile[] result = new OrchestraFile[fileNames.length];
		int pos = 0;
		for (String fileName: fileNames) {
			result[pos++] = new NFSOrchestraFile(new XFile(this.nfsFile, fileName), credUnix);
		}
		return result;
	}

	public boolean isDirectory() {
		return this.nfsFile.isDirectory();
	}
	
	/**
	 * Matches the whole name against the pattern, whether the entry is a file or a directory.
	 */
	private class PatternFilter implements XFilenameFilter {
		private final Pattern pattern;

		public PatternFilter(Pattern pattern) {
			super();
			this.pattern = pattern;
		}

        public boolean accept(XFile dir, String filename) {
            return pattern.matcher(filename).matches();
        }
			
	}
	
	private class IsDirFilter implements XFilenameFilter {
		public IsDirFilter() {
			super();
		}

        /**
         * Builds the child XFile from the directory and the name so that its type can be checked
         * on the server.
         */
        public boolean accept(XFile dir, String filename) {
            XFile file = new XFile(dir, filename);
            return file.isDirectory();
        }
	}

	
	/**
	 * Unlike the local version, entries that match the pattern are added whether they are files or
	 * directories. Depth works the same way: 0 searches only this directory, each level below uses
	 * depth minus one, and a negative depth has no limit.
	 */
	public List<OrchestraFile> listFiles(Pattern pattern, int depth) throws IOException {
		if (!isDirectory()) {
			throw new IOException(getAbsolutePath() + " is no directory");
		}
	    List<OrchestraFile> result = new ArrayList<OrchestraFile>();
	    XFilenameFilter patternFilter = new PatternFilter(pattern);
	    XFilenameFilter dirFilter = new IsDirFilter();
	    addFiles(result, this.nfsFile, patternFilter, dirFilter, depth);
	    return result;
	}
	
	private void addFiles(List<OrchestraFile> result, XFile directory, XFilenameFilter patternFilter, XFilenameFilter dirFilter, int searchDepth) throws IOException {
		// Each directory is listed twice. The first listing returns matching names, which are
		// added to the result first; the second returns subdirectories, which are searched
		// afterwards.
		String[] filenames = directory.list(patternFilter);
		if (filenames == null) { 
			throw new IOException("failed to read directory " + directory.getPath());
		}
		for (String filename: filenames) {
		    XFile xfile = new XFile(directory, filename);
		    result.add(new NFSOrchestraFile(xfile, credUnix));
		}
		if (searchDepth != 0) {
    	    filenames = directory.list(dirFilter);
    		for (String filename: filenames) {
    		    XFile subdir = new XFile(directory, filename);
    		    addFiles(result, subdir, patternFilter, dirFilter, searchDepth-1);
    		}
		}
	}

	public OrchestraFile[] listFiles(FilenameFilter filter) throws IOException {
		if (!isDirectory()) {
			throw new IOException(getAbsolutePath() + " is no directory");
		}
		String[] fileNames = this.nfsFile.list(new XFilenameFilterWrapper(filter));
		if (fileNames == null) { 
			throw new IOException("failed to read directory " + this.nfsFile.getAbsolutePath());
		}
		OrchestraFile[] result = new OrchestraFile[fileNames.length];
		int pos = 0;
		for (String fileName: fileNames) {
			result[pos++] = new NFSOrchestraFile(new XFile(this.nfsFile, fileName), credUnix);
		}
		return result;
	}
	

	public InputStream getInputStream() throws IOException {
		return new XFileInputStream(this.nfsFile);
	}
	
	public String getFsProtocol() {
	    return "NFS";
	}

	
	@Override
	public OutputStream getOutputStream() throws IOException {
		return new XFileOutputStream(this.nfsFile);
	}

	@Override
	public OutputStream getOutputStreamForAppend() throws IOException {
		return new XFileOutputStream(this.nfsFile, true);
	}
	
    public OrchestraOutputStream getOrchestraAppendStream() throws IOException {
        // Appends are written to a local temporary file first and are sent to the server only when
        // the stream is closed.
        return NetworkOrchestraOutputStream.createInstance(this);
    }

	public OrchestraFile renameFile(String newFileName) throws IOException {
	    // Both XFiles are resolved against the parent directory; tmpRename carries the old name.
	    XFile target = new XFile(new XFile(this.nfsFile.getParent()), newFileName);
	    XFile tmpRename = new XFile(new XFile(this.nfsFile.getParent()), this.nfsFile.getName());
        if (!this.nfsFile.renameTo(target)) {
			if (this.nfsFile.exists()) {
				// source is still there: report the failed rename with null
				return null;
			}
			String msg = "failed to rename " + this.nfsFile.getName() + " to " + newFileName;
			if (this.nfsFile.getParent() != null) {
				msg += " in directory " + this.nfsFile.getParent(); 
			}
			throw new IOException(msg);
		}
        //move nfsFile to tmpRename
        this.nfsFile = tmpRename;

		// The returned object points at the new name. This object keeps pointing at the old name,
		// which no longer exists after a successful rename.
		return new NFSOrchestraFile(target, credUnix);
	}

	/**
	 * No rename is tried here, even when the target is on NFS: the contents are always streamed to
	 * the target, and the source is deleted afterwards.
	 */
	public void moveTo(OrchestraFile newFile) throws IOException {
		InputStream in = null;
		OutputStream out = null;
		boolean copiedToTarget = false;
		try {
			in = getInputStream();
			out = newFile.getOutputStream();
			StreamHelper.copyToStream(in, out);
			
			ResourceHelper.close(in);
			in = null;
			ResourceHelper.close(out);
			out = null;
			
			copiedToTarget = true;
			
			delete();
		} finally {
			ResourceHelper.close(in);
			ResourceHelper.close(out);
			
			// If deleting the source failed while it is still present, the target copy is removed
			// so only the source remains. A failure at this step is logged, and the original
			// exception still propagates.
			if (copiedToTarget && exists()) {
			    try {
			    	newFile.delete();
			    } catch (Exception de) {
			        String errMsg = "Deletion of local file " + toString() 
			            + " failed as well as deletion of already copied file " + newFile.toString();
			        logger.log(Level.SEVERE, errMsg, de);
			    }
			}
		}
	}


	public long getSize() throws IOException {
		return this.nfsFile.length();
	}
	
	public long getLastModified() throws IOException {
	    return this.nfsFile.lastModified();
	}

}
