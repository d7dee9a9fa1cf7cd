package emds.epi.impl.landscapedirectory;

import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.regex.Pattern;

/**
 * A file or directory of a local, NFS or SMB file system, made by the file system's
 * {@link FileSystemFactory}.
 */
public interface OrchestraFile {

    String getName();

    String getAbsolutePath();

    OrchestraFile getParentDirectory() throws IOException;

    /**
     * Creates the directory with its parents; an existing one is fine.
     */
    void mkdirs() throws IOException;

    /**
     * @return the entry of the name in this directory; nothing is created
     */
    OrchestraFile createEntry(String name) throws IOException;

    /**
     * @return false when the file exists already
     */
    boolean createNewFile() throws IOException;

    boolean exists() throws IOException;

    boolean isDirectory() throws IOException;

    OrchestraFile[] listFiles() throws IOException;

    OrchestraFile[] listFiles(FilenameFilter filter) throws IOException;

    /**
     * @param pattern matched against the whole name
     * @param depth 0 for this directory only, negative for all levels
     */
    List<OrchestraFile> listFiles(Pattern pattern, int depth) throws IOException;

    InputStream getInputStream() throws IOException;

    /**
     * @return a stream writing the file anew
     */
    OutputStream getOutputStream() throws IOException;

    OutputStream getOutputStreamForAppend() throws IOException;

    /**
     * @return a stream appending to the file whose appended bytes can be taken back
     */
    OrchestraOutputStream getOrchestraAppendStream() throws IOException;

    /**
     * Renames the file within its directory.
     *
     * @return the renamed file, null when it could not be renamed
     */
    OrchestraFile renameFile(String newName) throws IOException;

    void moveTo(OrchestraFile target) throws IOException;

    /**
     * Deletes the file; a missing one is fine.
     */
    void delete() throws IOException;

    long getSize() throws IOException;

    long getLastModified() throws IOException;

    /**
     * @return LOCAL, NFS or SMB
     */
    String getFsProtocol();
}
