/*
 * Runs one shared sequence of file operations against three OrchestraFile factories (local disk,
 * SMB through an smbd process started on a free loopback port, and NFS through an in-process
 * LoopbackNfsServer), then adds checks that only fit one protocol. Each test makes its own
 * temporary directory, builds a root OrchestraFile from a factory and hands it to exercise. The
 * local test also drives LocalFileLockManager and counts this process's open descriptors. The SMB
 * and NFS tests read the written file back from the host directory behind the server, and stop
 * their server in a finally block.
 */
package emds.epi.impl.landscapedirectory;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import emds.epi.impl.adapter.file.lock.LockMethodConfig;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.nio.channels.OverlappingFileLockException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import nfsserver.LoopbackNfsServer;

import org.junit.Assume;
import org.junit.Test;

/**
 * The file operations through the factories of the local file system, of SMB, served by Debian's
 * samba on loopback (skipped where smbd is not installed), and of NFS, served by the stand-in.
 */
public class FileSystemsTest {

    /**
     * The SMB test is skipped through Assume unless this file exists and is executable, so
     * machines without samba report it as skipped instead of failed.
     */
    static final File SMBD = new File("/usr/sbin/smbd");

    /**
     * Reads the whole stream and decodes it as UTF-8. The try-with-resources closes the stream
     * even when reading throws.
     */
    static String read(OrchestraFile file) throws Exception {
        try (InputStream in = file.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Closes the stream after writing, so every call needs a freshly opened stream. For the append
     * and locked streams, the close is what makes the data visible to the reads that follow.
     */
    static void write(OutputStream out, String text) throws Exception {
        out.write(text.getBytes(StandardCharsets.UTF_8));
        out.close();
    }

    /**
     * Sorts the names so the assertions do not depend on the order in which a file system lists
     * entries.
     */
    static List<String> names(List<OrchestraFile> files) {
        List<String> names = new ArrayList<String>();
        for (OrchestraFile file : files) {
            names.add(file.getName());
        }
        Collections.sort(names);
        return names;
    }

    /**
     * Creates, writes, appends (with undo), lists, renames, moves and deletes below the directory.
     */
    static void exercise(OrchestraFile root, String protocol) throws Exception {
        assertEquals(protocol, root.getFsProtocol());
        OrchestraFile sub = root.createEntry("sub");
        // mkdirs is called a second time on an existing directory to check that it does not fail.
        sub.mkdirs();
        sub.mkdirs();
        assertTrue(sub.isDirectory());
        OrchestraFile order = root.createEntry("order.txt");
        // createNewFile must report true for an entry that did not exist yet.
        assertTrue(order.createNewFile());
        write(order.getOutputStream(), "one");
        write(order.getOrchestraAppendStream(), ",two");
        // The first append is closed normally, giving "one,two". This second append writes
        // ",three" and then resetAndClose discards it, so the content stays "one,two" and the size
        // is 3 + 4 = 7 bytes.
        OrchestraOutputStream undone = order.getOrchestraAppendStream();
        undone.write(",three".getBytes(StandardCharsets.UTF_8));
        undone.resetAndClose();
        assertEquals("one,two", read(order));
        assertEquals(7, order.getSize());
        write(sub.createEntry("deep.txt").getOutputStream(), "x");
        write(sub.createEntry("other.dat").getOutputStream(), "y");

        Pattern text = Pattern.compile(".*\\.txt");
        // Depth 0 matches only direct children of root. Depth -1 also descends into sub and finds
        // deep.txt there, while other.dat never matches the pattern.
        assertEquals(List.of("order.txt"), names(root.listFiles(text, 0)));
        assertEquals(List.of("deep.txt", "order.txt"), names(root.listFiles(text, -1)));

        OrchestraFile renamed = order.renameFile("renamed.txt");
        assertEquals("renamed.txt", renamed.getName());
        // After the rename, a fresh entry with the old name must not exist.
        assertFalse(root.createEntry("order.txt").exists());
        OrchestraFile moved = sub.createEntry("moved.txt");
        renamed.moveTo(moved);
        assertFalse(renamed.exists());
        assertEquals("one,two", read(moved));
        moved.delete();
        // Deleting an entry that is already gone must not throw.
        moved.delete();
        assertFalse(moved.exists());
        // order.txt was renamed and then moved into sub, so only the sub directory is left. The
        // no-argument listFiles returns an array, which List.of wraps.
        assertEquals(List.of("sub"), names(List.of(root.listFiles())));
    }

    @Test
    public void localFilesAndTheirLocks() throws Exception {
        File folder = Files.createTempDirectory("orchestra-local").toFile();
        OrchestraFile root = new LocalFileFactory().createFile(folder.getPath(), null);
        exercise(root, "LOCAL");
        // deep.txt was already written by exercise, so createNewFile must return false.
        assertFalse(root.createEntry("sub").createEntry("deep.txt").createNewFile());

        OrchestraFile locked = root.createEntry("locked.txt");
        LocalFileLockManager locks = new LocalFileLockManager();
        LockMethodConfig config = new LockMethodConfig();
        // While this output lock is held, a locked input stream on the same file comes back as
        // null instead of blocking. A second output lock requested in the same JVM throws
        // OverlappingFileLockException.
        OutputStream out = locks.getLockedOutputStream(locked, true, config);
        assertNotNull(out);
        assertNull(locks.getLockedInputStream(locked, config));
        assertThrows(OverlappingFileLockException.class, () -> locks.getLockedOutputStream(locked, false, config));
        // Exactly one descriptor stays open on the file, so the refused second lock did not leave
        // a handle behind.
        assertEquals(1, openHandles(locked));
        // Closing the locked stream releases the lock. Only after that does getLockedInputStream
        // return a stream.
        write(out, "locked");
        InputStream in = locks.getLockedInputStream(locked, config);
        assertArrayEquals("locked".getBytes(StandardCharsets.UTF_8), in.readAllBytes());
        in.close();
        OutputStream overwrite = locks.getLockedOutputStream(locked, false, config);
        write(overwrite, "new");
        assertEquals("new", read(locked));
    }

    /** The handles this process holds open on the file. */
    static long openHandles(OrchestraFile file) throws Exception {
        try (java.util.stream.Stream<Path> handles = Files.list(Path.of("/proc/self/fd"))) {
            return handles.filter(handle -> {
                try {
                    return Files.readSymbolicLink(handle).toString().equals(file.getAbsolutePath());
                } catch (Exception e) {
                    return false;
                }
            }).count();
        }
    }

    @Test
    public void smbFiles() throws Exception {
        Assume.assumeTrue("samba is not installed", SMBD.canExecute());
        File folder = Files.createTempDirectory("orchestra-smb").toFile();
        File share = new File(folder, "share");
        share.mkdirs();
        int port;
        // Port 0 makes the OS pick a free port. The socket is closed again so that smbd can bind
        // that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        String run = new File(folder, "run").getPath();
        // The configuration binds smbd only to loopback on the chosen port and lets guests in as
        // root. The RUN placeholder is replaced with the run folder at the write below, so all of
        // samba's state stays inside the temporary directory.
        String configuration = "[global]\ninterfaces = lo\nbind interfaces only = yes\nsmb ports = " + port
                + "\ndisable netbios = yes\nserver role = standalone server\nmap to guest = Bad User\nguest account = root\n"
                + "passdb backend = tdbsam:" + run + "/passdb.tdb\nlog file = " + run + "/log\n"
                + "private dir = RUN\nlock directory = RUN\nstate directory = RUN\ncache directory = RUN\npid directory = RUN\n"
                + "ncalrpc dir = RUN/ncalrpc\n[share]\npath = " + share + "\nread only = no\nguest ok = yes\nforce user = root\n";
        File conf = new File(folder, "smb.conf");
        Files.writeString(conf.toPath(), configuration.replace("RUN", run));
        new File(run).mkdirs();
        // --foreground keeps smbd as this child process, so destroy stops the server itself. Its
        // combined output goes to smbd.out.
        Process smbd = new ProcessBuilder(SMBD.getPath(), "--foreground", "-s", conf.getPath())
                .redirectErrorStream(true).redirectOutput(new File(folder, "smbd.out")).start();
        try {
            // Polls at most 100 times with 100 ms pauses, about 10 seconds, and stops as soon as a
            // connection succeeds. If smbd never listens, the loop ends anyway and the file calls
            // below fail.
            for (int i = 0; i < 100 && !listening(port); i++) {
                Thread.sleep(100);
            }
            // "files" is a subdirectory of the share that does not exist yet, so mkdirs creates it
            // before exercise runs.
            OrchestraFile root = new SMBFileFactory().createFile("//127.0.0.1:" + port + "/share/files", null);
            root.mkdirs();
            exercise(root, "SMB");
            // Reads the file through the host file system to prove the SMB write reached the
            // shared directory.
            assertEquals("x", Files.readString(new File(share, "files/sub/deep.txt").toPath()));
        } finally {
            smbd.destroy();
            // waitFor makes sure smbd has exited before the test returns.
            smbd.waitFor();
        }
    }

    @Test
    public void nfsFiles() throws Exception {
        File folder = Files.createTempDirectory("orchestra-nfs").toFile();
        new File(folder, "export").mkdirs();
        // Port 0 lets the server pick a free port, which getPort then reports. Only the export
        // subdirectory of the folder is addressed below.
        LoopbackNfsServer server = new LoopbackNfsServer(folder, 0);
        try {
            OrchestraFile root = new NFSFileFactory().createFile("//127.0.0.1:" + server.getPort() + "/export/files", null);
            root.mkdirs();
            exercise(root, "NFS");
            assertEquals("x", Files.readString(new File(folder, "export/files/sub/deep.txt").toPath()));
            // Repeats the existing-file check of the local test, here through NFS.
            assertFalse(root.createEntry("sub").createEntry("deep.txt").createNewFile());
        } finally {
            server.stop();
        }
    }

    /**
     * Counts any failure to connect, such as a refused connection or a timeout, as not listening.
     */
    static boolean listening(int port) {
        try (java.net.Socket socket = new java.net.Socket("127.0.0.1", port)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
