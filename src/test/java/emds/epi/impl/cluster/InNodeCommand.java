/*
 * A serializable cluster command whose serveMethod runs inside the receiving node's JVM and
 * performs one named step against that node's services, returning a short text for the test to
 * compare. The step text selects the work, and any text not matched releases the lock taken
 * earlier. That lock lives in a static field, so it is kept per node process between separate
 * commands, and only the node that locked can release it.
 */
package emds.epi.impl.cluster;

import emds.epi.decl.basedata.ScenarioIdentifier;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.cluster.TransientClusterCommand;
import emds.epi.decl.server.communicationengine.AdapterMonitoring;
import emds.epi.decl.server.communicationengine.data.AdapterInfo;
import emds.epi.decl.server.landscape.LandscapeAdministration;
import emds.epi.decl.server.landscape.LandscapeDirectory;
import emds.epi.decl.server.landscape.data.LandscapeEntryValue;
import emds.epi.decl.server.log.LogService;
import emds.epi.decl.server.log.data.LogGroup;
import emds.epi.decl.server.security.SecurityContext;
import emds.epi.decl.server.sync.Lock;
import emds.epi.decl.server.sync.LockingService;
import emds.epi.impl.baseservice.BaseNodeData;
import emds.epi.impl.context.RuntimeContext;
import emds.epi.impl.context.RuntimeContextHandle;
import emds.epi.impl.landscapedirectory.UserCredentials;
import emds.util.Duration;
import emds.util.TimeUnit;

import java.util.Arrays;
import java.util.TreeSet;

/**
 * Test command: does one step inside the node process that receives it (the test classes are on the
 * nodes' class path).
 */
public class InNodeCommand extends TransientClusterCommand<String> {

    private static final long serialVersionUID = 1L;

    /** the global lock a node holds between the steps "lock" and "release" */
    private static Lock held;

    static final ScenarioIdentifier SAMPLE = new ScenarioIdentifier("Sample");

    /**
     * The step is the only state that travels with the command to the node.
     */
    private final String step;

    public InNodeCommand(String step) {
        this.step = step;
    }

    public String serveMethod() throws EpiBaseException {
        // Each step runs with the server's security context assigned.
        SecurityContext.assignAndImpersonateServer();
        LockingService locking = ServiceRegistry.getServiceInstance("LockingService", LockingService.class);
        if (step.equals("fail")) {
            // The message carries this node's id, so the caller can tell which node refused.
            throw new TechnicalException("refused on " + BaseNodeData.getNodeId(), false);
        } else if (step.equals("logGroups")) {
            LogService log = ServiceRegistry.getServiceInstance("LogService", LogService.class);
            TreeSet<String> nodes = new TreeSet<String>();
            for (LogGroup group : log.getLogGroups()) {
                // Each group's files are fetched as well; only node ids go into the result, which
                // the TreeSet sorts and deduplicates, for example "[nodeA, nodeB]".
                log.getLogFiles(group);
                nodes.add(group.getNodeID());
            }
            return nodes.toString();
        } else if (step.equals("lock")) {
            try {
                // Asks for the GLOBAL lock named LTA for one second; a TechnicalException while
                // acquiring means another holder has it and is reported as "busy".
                held = locking.aquireLock("GLOBAL", "LTA", new Duration(1, TimeUnit.SECOND), true, true);
            } catch (TechnicalException e) {
                return "busy";
            }
            return "locked";
        } else if (step.equals("storeAccount")) {
            // in a context of the caller, as a monitor call over SOAP has
            RuntimeContextHandle handle = RuntimeContext.createContext(true);
            // The user name includes the storing node's id, so the reading node shows where the
            // change came from.
            ServiceRegistry.getServiceInstance("LandscapeAdministration", LandscapeAdministration.class).storeLandscapeData(SAMPLE,
                    "{Sample}EnvironmentEntry.12", Arrays.asList(new LandscapeEntryValue("Username", "changedOn" + BaseNodeData.getNodeId(), null),
                            new LandscapeEntryValue("Password", "Orders#2026", null)));
            handle.commit();
            handle.close();
            return "stored";
        } else if (step.equals("account")) {
            // Reads the current user name of the Sample OrderService credentials through the
            // landscape directory.
            return ((UserCredentials) ServiceRegistry.getServiceInstance("LandscapeDirectory", LandscapeDirectory.class)
                    .getConnectionByNameFactory("Sample", "OrderService", "UserCredentials").getEntry()).getUser();
        } else if (step.startsWith("adapter")) {
            AdapterMonitoring monitor = ServiceRegistry.getServiceInstance("AdapterMonitoring", AdapterMonitoring.class);
            String[] words = step.split(" ");
            // "adapter" alone lists every channel; "adapter <node> stop|start" acts on one node,
            // and any third word other than "stop" means start.
            if (words.length > 1) {
                // adapter <node> stop|start: the inbound channel on that node, then its state there
                if (words[2].equals("stop")) {
                    monitor.stopAdapter(words[1], SAMPLE, "{Sample}Channel.2");
                } else {
                    monitor.startAdapter(words[1], SAMPLE, "{Sample}Channel.2");
                }
                // Returns the channel's state on that node after the call, as text, for example
                // "0" after stop.
                return "" + monitor.getAdapterState(words[1], SAMPLE, "{Sample}Channel.2").getAdapterState();
            }
            TreeSet<String> states = new TreeSet<String>();
            for (AdapterInfo info : monitor.getAdapterInfo(SAMPLE)) {
                // The TreeSet sorts the entries, so the result is stable whatever order the nodes
                // answer in.
                states.add(info.getNodeId() + " " + info.getName() + " " + info.getState());
            }
            return states.toString();
        }
        // Any step not matched above, such as "release", releases the lock this process stored in
        // held.
        locking.releaseLock(held);
        return "released";
    }

    public boolean wantExceptionOnMissingNode() {
        return true;
    }
}
