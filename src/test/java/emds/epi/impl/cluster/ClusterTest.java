package emds.epi.impl.cluster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.cluster.ClusterService;
import emds.epi.decl.server.cluster.TransientClusterCommand;
import emds.epi.decl.server.state.ServerLifecycle;
import emds.epi.decl.server.state.data.OrchestraNodeInfo;
import emds.epi.impl.TestServer;
import emds.epi.impl.baseservice.BaseNodeData;
import emds.epi.impl.cluster.command.CheckClusterMaster;
import emds.epi.impl.cluster.command.ClusterPingCommand;
import emds.epi.impl.cluster.command.GetScenarioState;
import emds.epi.impl.cluster.command.ServerStateGetState;

import java.io.File;
import java.io.Serializable;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.stream.Stream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Two nodes from the cluster sample configuration, each a process of its own, sharing the runtime
 * database through H2's TCP server, all on loopback and free ports. The steps build on each other.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ClusterTest {

    /**
     * The child JVMs need the full test class path, including InNodeCommand, which Surefire may
     * expose only through this property; java.class.path is the fallback.
     */
    static final String CLASS_PATH = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));

    static File folder;
    static int dbPort;
    static final String[] NODES = { "nodeA", "nodeB" };
    /**
     * Cluster ports of nodeA and nodeB, in the same order as NODES; send uses them to reach a
     * node.
     */
    static final int[] PORTS = new int[2];
    /**
     * Every started process, the database server included, so that stopCluster kills them all;
     * nodes holds only the two server nodes, by index.
     */
    static final List<Process> processes = new ArrayList<Process>();
    static Process[] nodes = new Process[2];

    @BeforeClass
    public static void startCluster() throws Exception {
        // The in-process test server is started as well; the last step inspects its cluster
        // service.
        TestServer.get();
        folder = Files.createTempDirectory("orchestra-cluster").toFile();
        dbPort = freePort();
        // H2 is bound to loopback by the system property, and -ifNotExists lets the nodes create
        // the orchestra database in the temporary db folder when they first connect.
        start(folder, "db", "-Dh2.bindAddress=127.0.0.1", "org.h2.tools.Server", "-tcp", "-tcpPort", "" + dbPort,
                "-baseDir", new File(folder, "db").getPath(), "-ifNotExists");
        // The nodes must not start before the database port accepts connections.
        waitFor(() -> open(dbPort));
        String sample = new String(ClusterTest.class.getClassLoader()
                .getResourceAsStream("config/orchestra_configuration_cluster_node1.xml").readAllBytes(), StandardCharsets.UTF_8);
        for (int i = 0; i < 2; i++) {
            PORTS[i] = freePort();
            File config = new File(folder, NODES[i] + ".xml");
            // Rewrites the sample for each node: the database port, the node name, its own cluster
            // port, and the heartbeat value lowered from 2 to 1.
            String text = sample.replace(":9092/", ":" + dbPort + "/").replace("\"node1\"", "\"" + NODES[i] + "\"")
                    .replace("\"7101\"", "\"" + PORTS[i] + "\"").replace("heartbeat\" value=\"2\"", "heartbeat\" value=\"1\"");
            // Every sample HTTP port gets a new free port, so the two nodes and the in-process
            // server, whose ports TestServer also moved, do not collide.
            for (String port : new String[] { "8099", "8443", "8444", "8098" }) {
                text = text.replace("\"" + port + "\"", "\"" + freePort() + "\"");
            }
            Files.writeString(config.toPath(), text);
            // each node deploys the sample from its folder, the second finds it deployed already
            new File(folder, NODES[i] + "/deploy").mkdirs();
            // Files.copy fails if the target exists, which cannot happen here because each node
            // folder is new.
            Files.copy(Path.of("target/sample/sample.psc"), Path.of(folder.getPath(), NODES[i], "deploy", "sample.psc"));
            // The export opens sun.security.x509 to class-path code in the node JVM.
            nodes[i] = start(folder, NODES[i], "--add-exports=java.base/sun.security.x509=ALL-UNNAMED",
                    "emds.epi.impl.baseservice.OrchestraBaseService", config.getPath());
            final File log = new File(folder, NODES[i] + ".log");
            // The nodes start one at a time: the second starts only after the first node's log
            // shows "Server is up".
            waitFor(() -> Files.readString(log.toPath()).contains("Server is up"));
        }
    }

    @AfterClass
    public static void stopCluster() throws Exception {
        // Each process is killed and awaited before its folder is deleted; this includes the H2
        // server.
        for (Process process : processes) {
            process.destroyForcibly().waitFor();
        }
        try (Stream<Path> files = Files.walk(folder.toPath())) {
            // Reverse order deletes entries before their parent folders, since File.delete removes
            // only empty folders.
            files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
        }
    }

    @Test
    public void a_nodesRegisterAndTick() throws Exception {
        assertEquals("ACTIVE", row(NODES[0])[0]);
        assertEquals("ACTIVE", row(NODES[1])[0]);
        // The tick has to grow by at least 2, for example from 7 to 9, which shows the heartbeat
        // keeps writing rather than having written once.
        final long tick = Long.parseLong(row(NODES[1])[1]);
        waitFor(() -> Long.parseLong(row(NODES[1])[1]) > tick + 1);
    }

    @Test
    public void b_commandsRunOnANodeOverTcp() throws Exception {
        // These commands run on nodeB over TCP and return their results to this JVM.
        assertEquals("OK", send(1, new ClusterPingCommand()));
        assertEquals("OK", send(1, new ClusterHello()));
        assertEquals(ServerLifecycle.STATE_RUNNING, send(1, new ServerStateGetState()));
        assertTrue(send(0, new GetScenarioState()) instanceof ArrayList);
        try {
            // The node's exception reaches this side with the node name in front of its message:
            // "nodeB: refused on nodeB".
            send(1, new InNodeCommand("fail"));
            fail();
        } catch (TechnicalException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("nodeB: refused on nodeB"));
        }
        // the pooled connection is given up after the error, the next command gets a new one
        assertEquals("OK", send(1, new ClusterPingCommand()));
    }

    @Test
    public void c_logServiceCollectsTheGroupsOfAllNodes() throws Exception {
        // The call runs only on nodeA, yet the result must name the log groups of both nodes.
        assertEquals("[nodeA, nodeB]", send(0, new InNodeCommand("logGroups")));
    }

    @Test
    public void d_globalLockOfOneNodeBlocksTheOther() throws Exception {
        // The lock is kept in a static field inside each node process, so "release" must go to the
        // node that locked. While nodeA holds the lock, nodeB's attempt fails and reports "busy".
        assertEquals("locked", send(0, new InNodeCommand("lock")));
        assertEquals("busy", send(1, new InNodeCommand("lock")));
        assertEquals("released", send(0, new InNodeCommand("release")));
        assertEquals("locked", send(1, new InNodeCommand("lock")));
        assertEquals("released", send(1, new InNodeCommand("release")));
    }

    @Test
    public void da_aLandscapeChangeStoredOnOneNodeIsInstalledOnTheOther() throws Exception {
        // nodeB first reads the stored user "orders"; after nodeA stores new data, nodeB must read
        // "changedOnnodeA", which names the storing node.
        assertEquals("orders", send(1, new InNodeCommand("account")));
        assertEquals("stored", send(0, new InNodeCommand("storeAccount")));
        assertEquals("changedOnnodeA", send(1, new InNodeCommand("account")));
    }

    @Test
    public void db_theAdapterMonitorShowsTheChannelsOfBothNodesAndStopsThemOnEither() throws Exception {
        // Entries are "node channel state". Stopping nodeB's inbound channel through nodeA changes
        // only "nodeB OrderIn" to 0, and starting it again leaves every channel running for later
        // steps.
        assertEquals("[nodeA OrderIn 1, nodeA OrderOut 1, nodeB OrderIn 1, nodeB OrderOut 1]", send(0, new InNodeCommand("adapters")));
        assertEquals("0", send(0, new InNodeCommand("adapter nodeB stop")));
        assertEquals("[nodeA OrderIn 1, nodeA OrderOut 1, nodeB OrderIn 0, nodeB OrderOut 1]", send(0, new InNodeCommand("adapters")));
        assertEquals("1", send(0, new InNodeCommand("adapter nodeB start")));
    }

    @Test
    public void e_theNodesAgreeOnAMasterAndTheOtherTakesOverWhenItGoesAway() throws Exception {
        // Waits until nodeA names a master and nodeB names the same one.
        waitFor(() -> send(0, new CheckClusterMaster(null)) != null && send(0, new CheckClusterMaster(null)).equals(send(1, new CheckClusterMaster(null))));
        // With exactly two nodes, 1 - master is the other index: 0 gives 1, and 1 gives 0.
        int master = Arrays.asList(NODES).indexOf(send(0, new CheckClusterMaster(null)));
        final int other = 1 - master;
        // the master goes away holding a global lock
        assertEquals("locked", send(master, new InNodeCommand("lock")));
        // A forcibly killed node cannot update its own row, so the INACTIVE state the next line
        // waits for is written by the cluster side that is still running.
        nodes[master].destroyForcibly().waitFor();
        waitFor(() -> "INACTIVE".equals(row(NODES[master])[0]));
        waitFor(() -> event("Clusterswitch from " + NODES[master] + " to " + NODES[other] + " succeeded"));
        // the cluster switch freed the locks of the node that went away
        assertEquals("locked", send(other, new InNodeCommand("lock")));
        assertEquals("released", send(other, new InNodeCommand("release")));
        // In the end the surviving node names itself master.
        waitFor(() -> NODES[other].equals(send(other, new CheckClusterMaster(null))));
    }

    @Test
    public void f_clusterManagerShowsAndShutsDownNodes() throws Exception {
        // The manager runs in its own JVM with the manager folder first on its class path, so the
        // configuration written there is found before the copy in the test resources; only the
        // database port is rewritten.
        File manager = new File(folder, "manager");
        File config = new File(manager, "config/orchestra_configuration_cluster_manager.xml");
        config.getParentFile().mkdirs();
        Files.writeString(config.toPath(), new String(ClusterTest.class.getClassLoader()
                .getResourceAsStream(config.getParentFile().getName() + "/" + config.getName()).readAllBytes(), StandardCharsets.UTF_8)
                .replace(":9092/", ":" + dbPort + "/"));
        // After e_, one node is INACTIVE, so the node that is still ACTIVE is chosen.
        String running = "ACTIVE".equals(row(NODES[0])[0]) ? NODES[0] : NODES[1];

        Process info = manager(manager, "", "info");
        assertEquals(0, info.waitFor());
        assertTrue(new String(info.getInputStream().readAllBytes()).contains("node " + running + " at 127.0.0.1"));

        // the node is active, so the ClusterManager asks first
        Process shutdown = manager(manager, "y\n", "shutdown", running);
        assertEquals(0, shutdown.waitFor());
        // The manager writes SHUTDOWN straight into the node's row.
        assertEquals("SHUTDOWN", row(running)[0]);
        final long tick = Long.parseLong(row(running)[1]);
        // Two more ticks show the node is still beating, yet its state must stay SHUTDOWN.
        waitFor(() -> Long.parseLong(row(running)[1]) > tick + 1);
        // the node's heartbeat keeps the state the ClusterManager set
        assertEquals("SHUTDOWN", row(running)[0]);

        // remove without a node name must exit with 1 and print usage to stderr.
        Process usage = manager(manager, "", "remove");
        assertEquals(1, usage.waitFor());
        assertTrue(new String(usage.getErrorStream().readAllBytes()).startsWith("Usage: ClusterManager"));
    }

    @Test
    public void g_aSingleNodeIsItsOwnMaster() throws Exception {
        // The in-process server has the single-node service: state 0, only its own node, and
        // itself as master.
        ClusterService cluster = ServiceRegistry.getServiceInstance("ClusterService", ClusterService.class);
        assertTrue(cluster instanceof DummyClusterService);
        assertEquals(0, cluster.getNodeState());
        assertEquals(Arrays.asList(BaseNodeData.getNodeId()), new ArrayList<String>(cluster.getClusterNodes()));
        assertEquals(BaseNodeData.getNodeId(), cluster.checkMasterNode(null));
    }

    /**
     * Builds a new connection target on the node's loopback cluster port, sends the command
     * through TransientHandler, takes the result keyed by the node name, and then releases the
     * cluster connection.
     */
    static Serializable send(int node, TransientClusterCommand<?> command) throws Exception {
        CommunicationNode target = new CommunicationNode(new OrchestraNodeInfo(NODES[node], 0, 0, "127.0.0.1", PORTS[node], "ACTIVE"), 15000);
        Serializable result = new TransientHandler(target, false).process(command).get(NODES[node]);
        target.getClusterConnection().release();
        return result;
    }

    /**
     * The input is written to stdin, and stdin is then closed, so any prompt reads only the given
     * answer; output is not redirected, so the caller reads the process streams.
     */
    static Process manager(File folder, String input, String... arguments) throws Exception {
        List<String> command = new ArrayList<String>(Arrays.asList(java(), "-cp", folder.getPath() + File.pathSeparator + CLASS_PATH,
                "emds.epi.impl.cluster.ClusterManager"));
        command.addAll(Arrays.asList(arguments));
        Process process = new ProcessBuilder(command).start();
        process.getOutputStream().write(input.getBytes());
        process.getOutputStream().close();
        return process;
    }

    /**
     * Each process runs in its own folder under the temporary folder and writes stdout and stderr
     * into <name>.log, which startCluster polls.
     */
    static Process start(File folder, String name, String... arguments) throws Exception {
        File home = new File(folder, name);
        home.mkdirs();
        List<String> command = new ArrayList<String>(Arrays.asList(java(), "-Xmx256m", "-XX:TieredStopAtLevel=1", "-cp", CLASS_PATH));
        command.addAll(Arrays.asList(arguments));
        Process process = new ProcessBuilder(command).directory(home).redirectErrorStream(true)
                .redirectOutput(new File(folder, name + ".log")).start();
        processes.add(process);
        return process;
    }

    static String java() {
        // Uses the java binary of the running JVM, so the child processes run on the same Java.
        return System.getProperty("java.home") + "/bin/java";
    }

    /**
     * @return state and tick of the node's row
     */
    static String[] row(String node) throws Exception {
        // Opens a new connection to the shared database on each call; the assertion fails, with
        // the node name as message, if the row is missing.
        try (Connection connection = DriverManager.getConnection("jdbc:h2:tcp://127.0.0.1:" + dbPort + "/orchestra");
                ResultSet result = connection.createStatement().executeQuery(
                        "select CEN_STATE, CEN_TICK from ORC_CLUSTER_ENVIRONMENT where CEN_NODE_NAME = '" + node + "'")) {
            assertTrue(node, result.next());
            return new String[] { result.getString(1), result.getString(2) };
        }
    }

    /**
     * Counts system events whose description matches the text exactly.
     */
    static boolean event(String text) throws Exception {
        try (Connection connection = DriverManager.getConnection("jdbc:h2:tcp://127.0.0.1:" + dbPort + "/orchestra");
                ResultSet result = connection.createStatement().executeQuery(
                        "select count(*) from ORC_SYSTEM_EVENT where EVT_DESCRIPTION = '" + text + "'")) {
            result.next();
            return result.getInt(1) > 0;
        }
    }

    /**
     * Any failure to connect, refusal included, counts as not open.
     */
    static boolean open(int port) {
        try (Socket socket = new Socket("127.0.0.1", port)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    static int freePort() throws Exception {
        // Port 0 lets the operating system pick a free port; the socket is closed before the port
        // is returned, so the caller can bind it.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * Waits up to 60 s for the condition; an exception counts as not yet.
     */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        // The deadline is 60 000 ms, and the condition is tried every 250 ms, about 240 times.
        long end = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < end) {
            try {
                if (condition.call()) {
                    return;
                }
            } catch (Exception e) {
                // not yet
            }
            Thread.sleep(250);
        }
        // assertNotNull of null always fails, so a timeout fails the test with this message.
        assertNotNull("condition not met in time", null);
    }
}
