/*
 * Wraps a java.io.File so that local disk paths can be used through the OrchestraFile operations:
 * naming, creating and listing directories, streams, rename, move and delete. Each object holds
 * only the path, and every call goes straight to the file system, so results reflect the disk at
 * the moment of the call. The listing methods build a new wrapper for each child. The append
 * stream records the current file length so that a later reset can cut appended bytes away. moveTo
 * tries a rename first and falls back to copying and then deleting.
 */
package emds.epi.impl.landscapedirectory;

import emds.epi.impl.util.ResourceHelper;
import emds.util.StreamHelper;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

public class LocalOrchestraFile implements OrchestraFile {
	
    protected final static Logger logger = Logger.getLogger("emds.runtime.file");
	
	/**
	 * The path this object wraps; equals and hashCode are based on it.
	 */
	File file;
	
	public LocalOrchestraFile(File file) {
		this.file = file;
	}
	
	@Override
    public boolean equals(Object object) {
		if (object instanceof LocalOrchestraFile) {
			LocalOrchestraFile other = (LocalOrchestraFile) object;
			if (other.file == null) { return false; }
			if ((other.file == null) && (file == null)) { return true; }
			return other.file.equals(file);
		}
		return false;
	}
	
	@Override
    public int hashCode() {
    	return file.hashCode();
    }
	
	public LocalOrchestraFile(String filePath) {
		this.file = new File(filePath);
	}
	
	@Override
	public String toString() {
		return getAbsolutePath();
	}

	public String getName() {
		return this.file.getName();
	}
	
	public String getAbsolutePath() {
		// Returns File.getPath, which is the path as it was given at construction, so a relative
		// path stays relative here and in toString.
		return this.file.getPath();
	}
	
	@Override
	public OrchestraFile getParentDirectory() {
		// A path with no parent part, such as "a.txt", gets "." as its parent instead of null.
		return new LocalOrchestraFile(this.file.getParentFile() == null 
				? new File(".") 
				: this.file.getParentFile());
	}

	public void mkdirs() throws IOException {
		// File.mkdirs returns false when the directory already exists, so a false result is only
		// treated as an error if nothing exists at the path afterwards.
		if (!this.file.mkdirs()) {
			if (!this.file.exists()) {
				throw new IOException("failed to create directory " + this.file.getAbsolutePath());
			}
		}
	}

	public OrchestraFile createEntry(String name) throws IOException {
		return new LocalOrchestraFile(new File(this.file, name));
	}

	public boolean createNewFile() throws IOException {
		return this.file.createNewFile();
	}	

	public boolean exists() throws IOException {
		return this.file.exists();
	}
	
	public OrchestraFile[] listFiles() throws IOException {
		if (!isDirectory()) {
			throw new IOException(getAbsolutePath() + " is no directory");
		}
		// File.listFiles returns null on an I/O error; that case becomes an IOException rather
		// than an empty result.
		File[] files = this.file.listFiles();
		if (files == null) { 
			throw new IOException("failed to read directory " + getAbsolutePath());
		}
		OrchestraFile[] result = new OrchestraFile[files.length];
		int pos = 0;
		for (File file: files) {
			result[pos++] = new LocalOrchestraFile(file);
		}
		return result;
	}

	public boolean isDirectory() {
		return this.file.isDirectory();
	}

	public OrchestraFile[] listFiles(FilenameFilter filter) throws IOException {
		if (!isDirectory()) {
			throw new IOException(getAbsolutePath() + " is no directory");
		}
		File[] files = this.file.listFiles(filter);
		if (files == null) { 
			throw new IOException("failed to read directory " + getAbsolutePath());
		}
		OrchestraFile[] result = new OrchestraFile[files.length];
		int pos = 0;
		for (File dirFile: files) {
			result[pos++] = new LocalOrchestraFile(dirFile);
		}
		return result;
	}

	/**
	 * Accepts names that match the whole pattern, and also every directory, so the recursive
	 * listing can enter directories whose names do not match.
	 */
	private class PatternOrDirFilter implements FileFilter {
		private final Pattern pattern;

		public PatternOrDirFilter(Pattern pattern) {
			super();
			this.pattern = pattern;
		}

		@Override
		public boolean accept(File file) {
			if (pattern.matcher(file.getName()).matches()) {
				return true;
			}
			return file.isDirectory();
		}
	}
	
	/**
	 * Collects matching regular files from this directory and its subdirectories, down to depth
	 * levels. A depth of 0 searches only this directory, 1 adds the direct subdirectories, and a
	 * negative depth never reaches 0, so it has no limit. Directories are searched but never added
	 * to the result.
	 */
	public List<OrchestraFile> listFiles(Pattern pattern, int depth) throws IOException {
		if (!isDirectory()) {
			throw new IOException(getAbsolutePath() + " is no directory");
		}
	    List<OrchestraFile> result = new ArrayList<OrchestraFile>();
	    FileFilter filter = new PatternOrDirFilter(pattern);
	    addFiles(result, file, filter, depth);
	    return result;
	}
	
	private static void addFiles(List<OrchestraFile> result, File directory, FileFilter filter, int depth) throws IOException {
		File[] files = directory.listFiles(filter);
		if (files == null) { 
			throw new IOException("failed to read directory " + directory.getPath());
		}
		// Subdirectories are gathered first and searched after the loop, so the files of a
		// directory come before the files of its subdirectories in the result.
		List<File> dirs = new ArrayList<File>();
		for (File file: files) {
			if (file.isDirectory()) {
				// With depth 2, the top directory recurses with 1 and then with 0. At 0, files are
				// still collected, but no further subdirectories are entered.
				if (depth != 0) {
					dirs.add(file);
				}
			} else {
				result.add(new LocalOrchestraFile(file));
			}
		}
		for (File dir : dirs) {
			addFiles(result, dir, filter, depth-1);
		}
	}

	

	public InputStream getInputStream() throws IOException {
		return new FileInputStream(this.file);
	}
	
	public String getFsProtocol() {
	    return "LOCAL";
	}

	
	@Override
	public OutputStream getOutputStream() throws IOException {
		return new FileOutputStream(this.file);
	}

	@Override
	public OutputStream getOutputStreamForAppend() throws IOException {
		return new FileOutputStream(this.file, true);
	}
	
	public OrchestraOutputStream getOrchestraAppendStream() throws IOException {
		// The length before appending is kept so that resetAndClose can cut the file back. For
		// example, a 120-byte file that grows to 150 bytes is truncated to 120.
		long initialLength = this.file.length();
		FileOutputStream appendable = new FileOutputStream(this.file, true);
		return new LocalOrchestraOutputStream(appendable, initialLength, this.file);
	}

	public OrchestraFile renameFile(String newFileName) throws IOException {
		File newFile = new File(this.file.getParentFile(), newFileName);
		// The new name is resolved in the same parent directory, so this call only renames and
		// never moves the file to another directory.
		if (!file.renameTo(newFile)) {
			if (this.file.exists()) {
				// source is still there: report the failed rename with null
				return null;
			}
			// If the source is gone after a failed rename, the failure is reported as an exception
			// instead of null.
			String msg = "failed to rename " + this.file.getName() + " to " + newFileName;
			if (this.file.getParent() != null) {
				msg += " in directory " + this.file.getParent(); 
			}
			throw new IOException(msg);
		}

		return new LocalOrchestraFile(newFile);
	}

	public void moveTo(OrchestraFile newFile) throws IOException {
		if (newFile instanceof LocalOrchestraFile) {
			// try optimized renaming in the same file system.
			// If it fails, fall back to copying content
			File newPath = ((LocalOrchestraFile) newFile).file;
			// When the rename succeeds, nothing is copied. A target that is not local, or a failed
			// rename, falls through to the stream copy below.
			if (this.file.renameTo(newPath)) {
				return;
			}
		}
		InputStream in = null;
		OutputStream out = null;
		boolean copiedToTarget = false;
		try {
			in = getInputStream();
			out = newFile.getOutputStream();
			StreamHelper.copyToStream(in, out);
			
			// Both streams are closed and set to null before the source is deleted, so that the
			// target copy is complete first and the finally block does not close them a second
			// time.
			ResourceHelper.close(in);
			in = null;
			ResourceHelper.close(out);
			out = null;
			
			copiedToTarget = true;
			
			delete();
		} finally {
			ResourceHelper.close(in);
			ResourceHelper.close(out);
			
			// This case is reached when delete threw because the source is still present. The
			// target copy is then removed so the file exists in only one place. A failure here is
			// logged, and the original exception still propagates.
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

	
	@Override
	public void delete() throws IOException {
		// Deleting a path that does not exist is not an error; only a file that is left in place
		// raises an IOException.
		if (!this.file.delete()) {
			if (this.file.exists()) {
				throw new IOException("Failed to delete file " + getAbsolutePath());
			}
		}
	}	

	public long getSize() {
		return this.file.length();
	}
	
	public long getLastModified() {
	    return this.file.lastModified();
	}

}
