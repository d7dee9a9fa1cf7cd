package emds.epi.impl.landscapedirectory;

import emds.epi.decl.server.landscape.LockManager;
import emds.epi.impl.adapter.file.lock.LockMethodConfig;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;

/**
 * Dateisperren Objekt fuer Konnektoren, die auf ein lokales Dateisystem zugreifen.
 * Damit koennen Dateisperren vor dem Lesen oder Schreiben erfolgen, bzw. geprueft werden ob eine Datei bereits gesperrt ist.
 * Die Sperren werden ueber Java NIO FileChannel (java.nio.channels.FileLock) realisiert.
 */
public class LocalFileLockManager implements LockManager {

	/**
	 * Locks the whole file from position 0. tryLock returns null if another program holds an
	 * overlapping lock, and throws OverlappingFileLockException if this JVM does.
	 */
	private static FileLock tryLock(FileChannel channel, boolean shared) throws IOException, OverlappingFileLockException {
		return channel.tryLock(0, Long.MAX_VALUE, shared);
	}

	public InputStream getLockedInputStream(OrchestraFile file, LockMethodConfig lockInfo) throws IOException {
		LocalOrchestraFile orchestraFile = (LocalOrchestraFile) file;
		FileInputStream input = new FileInputStream(orchestraFile.file);
		FileChannel channel = input.getChannel();
		FileLock lock = null;

		try {
			lock = tryLock(channel, true);
		} finally {
			if (lock == null) {
				input.close();
				return null;
			}
		}

		// Closing the stream closes its channel, which releases the lock.
		return input;
	}

	public OutputStream getLockedOutputStream(OrchestraFile file, boolean append, LockMethodConfig lockInfo) throws IOException {
		LocalOrchestraFile orchestraFile = (LocalOrchestraFile) file;

		// Case 1: append operation
		if (append) {
			long initialLength = orchestraFile.getSize();
			FileOutputStream appendable = new FileOutputStream(orchestraFile.file, append);
			OrchestraOutputStream output = new LocalOrchestraOutputStream(appendable, initialLength, orchestraFile.file);
			FileChannel channel = appendable.getChannel();
			FileLock lock = null;

			try {
				lock = tryLock(channel, false);
			} finally {
				if (lock == null) {
					output.close();
					return null;
				}
			}

			return output;
		}

		// Case 2: Operation Overwrite (no append)
		RandomAccessFile randomAccess = new RandomAccessFile(orchestraFile.file, "rw");
		FileChannel channel = randomAccess.getChannel();
		// Here an OverlappingFileLockException reaches the caller instead of yielding null, after
		// the file is closed again. Mode "rw" creates a missing file and does not truncate.
		FileLock lock;
		try {
			lock = tryLock(channel, false);
		} catch (OverlappingFileLockException e) {
			randomAccess.close();
			throw e;
		}

		if (lock == null) {
			randomAccess.close();
			return null;
		}

		return new DecoratedOutputStream(randomAccess);

	}

}
