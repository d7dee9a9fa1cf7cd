package emds.epi.decl.server.landscape;

import emds.epi.impl.adapter.file.lock.LockMethodConfig;
import emds.epi.impl.landscapedirectory.OrchestraFile;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Opens files under a lock that other processes see.
 */
public interface LockManager {

    /**
     * @return the stream holding a shared lock, null when the file is locked
     */
    InputStream getLockedInputStream(OrchestraFile file, LockMethodConfig lockInfo) throws IOException;

    /**
     * @return the stream holding an exclusive lock, null when the file is locked
     */
    OutputStream getLockedOutputStream(OrchestraFile file, boolean append, LockMethodConfig lockInfo) throws IOException;
}
