// Stand-in for an outside NFS server (Debian has no user-space one that yanfs can use here): it serves
// one local folder on 127.0.0.1 over ONC RPC on TCP, NFS version 3, with only the procedures the yanfs
// client sends. yanfs opens a path by a LOOKUP of the whole path from the public (WebNFS) file handle, so
// neither portmapper nor MOUNT is needed; an nfs URL names the port, nfs://127.0.0.1:<port>/<path>.
// Every call works on the folder itself (java.nio); handles are numbers kept for the server's lifetime.
// Start by hand: java nfsserver.LoopbackNfsServer <folder> <port>
package nfsserver;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.AccessDeniedException;
import java.nio.file.DirectoryNotEmptyException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.NotDirectoryException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

public class LoopbackNfsServer {

	private static final Logger logger = Logger.getLogger("nfsserver");

	static final int NFS_PROGRAM = 100003;
	static final int NFS_VERSION = 3;

	static final int NFS3_OK = 0;
	static final int NFS3ERR_NOENT = 2;
	static final int NFS3ERR_IO = 5;
	static final int NFS3ERR_ACCES = 13;
	static final int NFS3ERR_EXIST = 17;
	static final int NFS3ERR_NOTDIR = 20;
	static final int NFS3ERR_ISDIR = 21;
	static final int NFS3ERR_INVAL = 22;
	static final int NFS3ERR_NOTEMPTY = 66;
	static final int NFS3ERR_STALE = 70;
	static final int NFS3ERR_BADHANDLE = 10001;

	/** Thrown inside a procedure to answer with the NFS status. */
	static class NfsError extends Exception {
		final int status;

		NfsError(int status) {
			super("NFS status " + status);
			this.status = status;
		}
	}

	private final Path root;
	private final ServerSocket serverSocket;
	private final Map<Long, Path> pathByHandle = new HashMap<Long, Path>();
	private final Map<Path, Long> handleByPath = new HashMap<Path, Long>();
	private long nextHandle = 1;
	private final byte[] writeVerifier = ByteBuffer.allocate(8).putLong(System.currentTimeMillis()).array();

	/** Serves the folder on 127.0.0.1 at the port (0 picks a free one), in daemon threads. */
	public LoopbackNfsServer(File folder, int port) throws IOException {
		this.root = folder.getCanonicalFile().toPath();
		handleOf(root);
		this.serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		Thread acceptor = new Thread(this::accept, "nfsserver-" + getPort());
		acceptor.setDaemon(true);
		acceptor.start();
	}

	public int getPort() {
		return serverSocket.getLocalPort();
	}

	public void stop() throws IOException {
		serverSocket.close();
	}

	public static void main(String[] args) throws Exception {
		LoopbackNfsServer server = new LoopbackNfsServer(new File(args[0]), Integer.parseInt(args[1]));
		logger.info("serving " + server.root + " on 127.0.0.1:" + server.getPort());
		Thread.currentThread().join();
	}

	private void accept() {
		while (!serverSocket.isClosed()) {
			try {
				Socket socket = serverSocket.accept();
				Thread connection = new Thread(() -> serve(socket), "nfsserver-connection");
				connection.setDaemon(true);
				connection.start();
			} catch (IOException e) {
				if (!serverSocket.isClosed()) {
					logger.log(Level.WARNING, "accept failed", e);
				}
			}
		}
	}

	/** Reads record-marked RPC calls and answers each in turn. */
	private void serve(Socket socket) {
		try (Socket s = socket) {
			s.setTcpNoDelay(true);
			DataInputStream in = new DataInputStream(s.getInputStream());
			OutputStream out = s.getOutputStream();
			while (true) {
				ByteArrayOutputStream record = new ByteArrayOutputStream();
				boolean last = false;
				while (!last) {
					int mark = in.readInt();
					last = (mark & 0x80000000) != 0;
					byte[] fragment = new byte[mark & 0x7fffffff];
					in.readFully(fragment);
					record.write(fragment);
				}
				byte[] reply = call(ByteBuffer.wrap(record.toByteArray()));
				// one write for mark and reply, so that no reply waits on the client's delayed ack
				out.write(ByteBuffer.allocate(4 + reply.length).putInt(0x80000000 | reply.length).put(reply).array());
				out.flush();
			}
		} catch (IOException e) {
			logger.log(Level.FINE, "connection closed", e);
		}
	}

	/** One RPC call: checks program and version, runs the procedure, returns the reply message. */
	private byte[] call(ByteBuffer in) throws IOException {
		int xid = in.getInt();
		in.getInt(); // CALL
		in.getInt(); // RPC version 2
		int program = in.getInt();
		int version = in.getInt();
		int procedure = in.getInt();
		in.getInt(); // credential flavor
		skipOpaque(in); // the credential: the server acts as the user running it
		in.getInt(); // verifier flavor
		skipOpaque(in);
		Xdr out = new Xdr();
		out.putInt(xid).putInt(1).putInt(0).putInt(0).putInt(0); // REPLY, accepted, null verifier
		if (program != NFS_PROGRAM) {
			logger.fine("program " + program + " unavailable");
			out.putInt(1); // PROG_UNAVAIL
		} else if (version != NFS_VERSION) {
			out.putInt(2).putInt(NFS_VERSION).putInt(NFS_VERSION); // PROG_MISMATCH
		} else {
			Xdr body = new Xdr();
			synchronized (this) {
				if (!procedure(procedure, in, body)) {
					logger.fine("procedure " + procedure + " unavailable");
					out.putInt(3); // PROC_UNAVAIL
					return out.toByteArray();
				}
			}
			out.putInt(0).putBytes(body.toByteArray());
		}
		return out.toByteArray();
	}

	/** Runs an NFS 3 procedure into out; false when the procedure is not served. */
	private boolean procedure(int procedure, ByteBuffer in, Xdr out) throws IOException {
		switch (procedure) {
			case 0: // NULL
				return true;
			case 1: // GETATTR
				try {
					Path file = existing(in);
					out.putInt(NFS3_OK);
					attributes(out, file);
				} catch (NfsError e) {
					out.putInt(e.status);
				}
				return true;
			case 3: // LOOKUP
				lookup(in, out);
				return true;
			case 4: // ACCESS
				try {
					Path file = existing(in);
					int requested = in.getInt();
					out.putInt(NFS3_OK);
					postOpAttributes(out, file);
					// READ 0x1; MODIFY, EXTEND and DELETE 0x1c; LOOKUP 0x2 in a folder, EXECUTE 0x20 of a file
					int granted = (Files.isReadable(file) ? 0x1 : 0) | (Files.isWritable(file) ? 0x1c : 0)
							| (Files.isExecutable(file) ? (Files.isDirectory(file) ? 0x2 : 0x20) : 0);
					out.putInt(requested & granted);
				} catch (NfsError e) {
					out.putInt(e.status).putInt(0);
				}
				return true;
			case 6: // READ
				read(in, out);
				return true;
			case 7: // WRITE
				write(in, out);
				return true;
			case 8: // CREATE
			case 9: // MKDIR
				create(in, out, procedure == 9);
				return true;
			case 12: // REMOVE
			case 13: // RMDIR
				remove(in, out);
				return true;
			case 14: // RENAME
				rename(in, out);
				return true;
			case 16: // READDIR
			case 17: // READDIRPLUS
				readdir(in, out, procedure == 17);
				return true;
			case 19: // FSINFO
				try {
					Path file = existing(in);
					out.putInt(NFS3_OK);
					postOpAttributes(out, file);
					out.putInt(32768).putInt(32768).putInt(1).putInt(32768).putInt(32768).putInt(1).putInt(8192);
					out.putLong(Long.MAX_VALUE).putInt(0).putInt(1000000).putInt(0x1b);
				} catch (NfsError e) {
					out.putInt(e.status).putInt(0);
				}
				return true;
			case 21: // COMMIT
				try {
					Path file = existing(in);
					out.putInt(NFS3_OK).putInt(0);
					postOpAttributes(out, file);
					out.putBytes(writeVerifier);
				} catch (NfsError e) {
					out.putInt(e.status).putInt(0).putInt(0);
				}
				return true;
			default:
				return false;
		}
	}

	private void lookup(ByteBuffer in, Xdr out) throws IOException {
		Path directory = null;
		try {
			directory = existing(in);
			String name = string(in);
			logger.fine("LOOKUP " + directory + " " + name);
			Path file = directory;
			// a multi-component path from the public handle (WebNFS), else one name
			for (String part : name.split("/")) {
				if (part.isEmpty() || part.equals(".")) {
					continue;
				}
				if (!Files.isDirectory(file)) {
					throw new NfsError(NFS3ERR_NOTDIR);
				}
				file = part.equals("..") ? (file.equals(root) ? root : file.getParent()) : child(file, part);
			}
			if (!Files.exists(file, LinkOption.NOFOLLOW_LINKS)) {
				throw new NfsError(NFS3ERR_NOENT);
			}
			out.putInt(NFS3_OK).putOpaque(handle(file));
			postOpAttributes(out, file);
			postOpAttributes(out, directory);
		} catch (NfsError e) {
			out.putInt(e.status);
			postOpAttributes(out, directory);
		}
	}

	private void read(ByteBuffer in, Xdr out) throws IOException {
		Path file = null;
		try {
			file = existing(in);
			long offset = in.getLong();
			int count = in.getInt();
			if (Files.isDirectory(file)) {
				throw new NfsError(NFS3ERR_ISDIR);
			}
			byte[] data;
			boolean eof;
			try (RandomAccessFile access = new RandomAccessFile(file.toFile(), "r")) {
				long length = access.length();
				int available = (int) Math.max(0, Math.min(count, length - offset));
				data = new byte[available];
				access.seek(Math.min(offset, length));
				access.readFully(data);
				eof = offset + available >= length;
			}
			out.putInt(NFS3_OK);
			postOpAttributes(out, file);
			out.putInt(data.length).putBool(eof).putOpaque(data);
		} catch (NfsError e) {
			out.putInt(e.status);
			postOpAttributes(out, file);
		}
	}

	private void write(ByteBuffer in, Xdr out) throws IOException {
		try {
			Path file = existing(in);
			long offset = in.getLong();
			in.getInt(); // count, the length of the data below
			in.getInt(); // stable_how: every write goes to the file at once
			byte[] data = opaque(in);
			if (Files.isDirectory(file)) {
				throw new NfsError(NFS3ERR_ISDIR);
			}
			try (RandomAccessFile access = new RandomAccessFile(file.toFile(), "rw")) {
				access.seek(offset);
				access.write(data);
			}
			out.putInt(NFS3_OK).putInt(0);
			postOpAttributes(out, file);
			out.putInt(data.length).putInt(2).putBytes(writeVerifier); // FILE_SYNC
		} catch (NfsError e) {
			out.putInt(e.status).putInt(0).putInt(0);
		}
	}

	/** CREATE (UNCHECKED, GUARDED or EXCLUSIVE) and MKDIR, with the size of the attributes applied. */
	private void create(ByteBuffer in, Xdr out, boolean directory) throws IOException {
		Path parent = null;
		try {
			parent = existing(in);
			Path file = child(parent, string(in));
			int how = directory ? 1 : in.getInt();
			long size = -1;
			if (how == 2) {
				in.getLong(); // the verifier of an exclusive create
			} else {
				size = sizeOfAttributes(in);
			}
			logger.fine((directory ? "MKDIR " : "CREATE ") + file + " how " + how);
			try {
				if (directory) {
					Files.createDirectory(file);
				} else if (how == 0 && Files.exists(file)) {
					if (Files.isDirectory(file)) {
						throw new NfsError(NFS3ERR_ISDIR);
					}
				} else {
					Files.createFile(file);
				}
				if (size >= 0 && !directory) {
					try (RandomAccessFile access = new RandomAccessFile(file.toFile(), "rw")) {
						access.setLength(size);
					}
				}
			} catch (IOException e) {
				throw error(e);
			}
			out.putInt(NFS3_OK).putBool(true).putOpaque(handle(file));
			postOpAttributes(out, file);
			out.putInt(0);
			postOpAttributes(out, parent);
		} catch (NfsError e) {
			out.putInt(e.status).putInt(0);
			postOpAttributes(out, parent);
		}
	}

	private void remove(ByteBuffer in, Xdr out) throws IOException {
		Path parent = null;
		try {
			parent = existing(in);
			Path file = child(parent, string(in));
			logger.fine("REMOVE " + file);
			try {
				Files.delete(file);
			} catch (IOException e) {
				throw error(e);
			}
			forget(file);
			out.putInt(NFS3_OK).putInt(0);
			postOpAttributes(out, parent);
		} catch (NfsError e) {
			out.putInt(e.status).putInt(0);
			postOpAttributes(out, parent);
		}
	}

	private void rename(ByteBuffer in, Xdr out) throws IOException {
		try {
			Path fromDirectory = existing(in);
			Path from = child(fromDirectory, string(in));
			Path toDirectory = existing(in);
			Path to = child(toDirectory, string(in));
			logger.fine("RENAME " + from + " " + to);
			try {
				Files.move(from, to, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
			} catch (IOException e) {
				throw error(e);
			}
			forget(to);
			Long handle = handleByPath.remove(from);
			if (handle != null) {
				pathByHandle.put(handle, to);
				handleByPath.put(to, handle);
			}
			for (Path known : new ArrayList<Path>(handleByPath.keySet())) {
				if (known.startsWith(from) && !known.equals(from)) {
					Path moved = to.resolve(from.relativize(known));
					Long inner = handleByPath.remove(known);
					pathByHandle.put(inner, moved);
					handleByPath.put(moved, inner);
				}
			}
			out.putInt(NFS3_OK).putInt(0);
			postOpAttributes(out, fromDirectory);
			out.putInt(0);
			postOpAttributes(out, toDirectory);
		} catch (NfsError e) {
			out.putInt(e.status).putInt(0).putInt(0).putInt(0).putInt(0);
		}
	}

	/** READDIR(PLUS): the cookie is the index of the next entry; "." and ".." come first. */
	private void readdir(ByteBuffer in, Xdr out, boolean plus) throws IOException {
		Path directory = null;
		try {
			directory = existing(in);
			long cookie = in.getLong();
			in.getLong(); // cookie verifier
			int count = in.getInt();
			if (plus) {
				count = in.getInt(); // maxcount bounds the reply
			}
			if (!Files.isDirectory(directory)) {
				throw new NfsError(NFS3ERR_NOTDIR);
			}
			List<String> names = new ArrayList<String>();
			names.add(".");
			names.add("..");
			try (Stream<Path> entries = Files.list(directory)) {
				entries.map(entry -> entry.getFileName().toString()).sorted().forEach(names::add);
			}
			out.putInt(NFS3_OK);
			postOpAttributes(out, directory);
			out.putLong(0);
			int size = 100;
			int index = (int) cookie;
			for (; index < names.size(); index++) {
				String name = names.get(index);
				size += 24 + name.length() + (plus ? 104 : 0);
				if (size > count) {
					break;
				}
				Path entry = name.equals(".") || directory.equals(root) && name.equals("..") ? directory
						: name.equals("..") ? directory.getParent() : directory.resolve(name);
				out.putBool(true).putLong(handleOf(entry)).putString(name).putLong(index + 1);
				if (plus) {
					postOpAttributes(out, entry);
					out.putBool(true).putOpaque(handle(entry));
				}
			}
			out.putBool(false).putBool(index >= names.size());
		} catch (NfsError e) {
			out.putInt(e.status);
			postOpAttributes(out, directory);
		}
	}

	/** Reads a file handle and gives its path, which must still exist. */
	private Path existing(ByteBuffer in) throws NfsError {
		byte[] handle = opaque(in);
		Path file;
		if (handle.length == 0) {
			file = root; // the public handle
		} else if (handle.length != 8) {
			throw new NfsError(NFS3ERR_BADHANDLE);
		} else {
			file = pathByHandle.get(ByteBuffer.wrap(handle).getLong());
		}
		if (file == null || !Files.exists(file, LinkOption.NOFOLLOW_LINKS)) {
			throw new NfsError(NFS3ERR_STALE);
		}
		return file;
	}

	/** A name inside a directory of the folder; no name leaves the folder. */
	private Path child(Path directory, String name) throws NfsError {
		if (name.isEmpty() || name.equals(".") || name.equals("..") || name.contains("/")) {
			throw new NfsError(NFS3ERR_INVAL);
		}
		return directory.resolve(name);
	}

	private long handleOf(Path file) {
		Long handle = handleByPath.get(file);
		if (handle == null) {
			handle = nextHandle++;
			handleByPath.put(file, handle);
			pathByHandle.put(handle, file);
		}
		return handle;
	}

	private byte[] handle(Path file) {
		return ByteBuffer.allocate(8).putLong(handleOf(file)).array();
	}

	private void forget(Path file) {
		Long handle = handleByPath.remove(file);
		if (handle != null) {
			pathByHandle.remove(handle);
		}
	}

	private static NfsError error(IOException e) {
		if (e instanceof NoSuchFileException) {
			return new NfsError(NFS3ERR_NOENT);
		} else if (e instanceof FileAlreadyExistsException) {
			return new NfsError(NFS3ERR_EXIST);
		} else if (e instanceof DirectoryNotEmptyException) {
			return new NfsError(NFS3ERR_NOTEMPTY);
		} else if (e instanceof NotDirectoryException) {
			return new NfsError(NFS3ERR_NOTDIR);
		} else if (e instanceof AccessDeniedException) {
			return new NfsError(NFS3ERR_ACCES);
		}
		logger.log(Level.FINE, "I/O error", e);
		return new NfsError(NFS3ERR_IO);
	}

	/** post_op_attr: the attributes when the file exists. */
	private void postOpAttributes(Xdr out, Path file) throws IOException {
		if (file == null || !Files.exists(file, LinkOption.NOFOLLOW_LINKS)) {
			out.putBool(false);
			return;
		}
		out.putBool(true);
		attributes(out, file);
	}

	/** fattr3 of a regular file or directory. */
	private void attributes(Xdr out, Path file) throws IOException {
		Map<String, Object> unix = Files.readAttributes(file, "unix:mode,nlink,uid,gid,size,ino,lastAccessTime,lastModifiedTime,ctime",
				LinkOption.NOFOLLOW_LINKS);
		long size = (Long) unix.get("size");
		out.putInt(Files.isDirectory(file, LinkOption.NOFOLLOW_LINKS) ? 2 : 1);
		out.putInt((Integer) unix.get("mode") & 07777).putInt((Integer) unix.get("nlink"));
		out.putInt((Integer) unix.get("uid")).putInt((Integer) unix.get("gid"));
		out.putLong(size).putLong(size).putInt(0).putInt(0).putLong(1).putLong(handleOf(file));
		time(out, (FileTime) unix.get("lastAccessTime"));
		time(out, (FileTime) unix.get("lastModifiedTime"));
		time(out, (FileTime) unix.get("ctime"));
	}

	private static void time(Xdr out, FileTime time) {
		long nanos = time.to(java.util.concurrent.TimeUnit.NANOSECONDS);
		out.putInt((int) (nanos / 1000000000L)).putInt((int) (nanos % 1000000000L));
	}

	/** Reads sattr3 and gives the size to set, or -1; mode, owner and times are left as they are. */
	private static long sizeOfAttributes(ByteBuffer in) {
		for (int i = 0; i < 3; i++) {
			if (in.getInt() != 0) {
				in.getInt(); // mode, uid, gid
			}
		}
		long size = in.getInt() != 0 ? in.getLong() : -1;
		for (int i = 0; i < 2; i++) {
			if (in.getInt() == 2) {
				in.getLong(); // atime, mtime set to the client's time
			}
		}
		return size;
	}

	private static byte[] opaque(ByteBuffer in) {
		byte[] data = new byte[in.getInt()];
		in.get(data);
		in.position(in.position() + (4 - data.length % 4) % 4);
		return data;
	}

	private static void skipOpaque(ByteBuffer in) {
		opaque(in);
	}

	private static String string(ByteBuffer in) {
		return new String(opaque(in), StandardCharsets.UTF_8);
	}

	/** XDR encoding of a reply. */
	static class Xdr {
		private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		private final DataOutputStream data = new DataOutputStream(bytes);

		Xdr putInt(int value) {
			try {
				data.writeInt(value);
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
			return this;
		}

		Xdr putLong(long value) {
			return putInt((int) (value >>> 32)).putInt((int) value);
		}

		Xdr putBool(boolean value) {
			return putInt(value ? 1 : 0);
		}

		Xdr putBytes(byte[] value) {
			bytes.write(value, 0, value.length);
			return this;
		}

		Xdr putOpaque(byte[] value) {
			putInt(value.length).putBytes(value);
			return putBytes(new byte[(4 - value.length % 4) % 4]);
		}

		Xdr putString(String value) {
			return putOpaque(value.getBytes(StandardCharsets.UTF_8));
		}

		byte[] toByteArray() {
			return bytes.toByteArray();
		}
	}
}
