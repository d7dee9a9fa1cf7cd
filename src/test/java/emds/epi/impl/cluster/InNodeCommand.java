package emds.epi.impl.cluster;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.cluster.TransientClusterCommand;
import emds.epi.decl.server.log.LogService;
import emds.epi.decl.server.log.data.LogGroup;
import emds.epi.decl.server.security.SecurityContext;
import emds.epi.decl.server.sync.Lock;
import emds.epi.decl.server.sync.LockingService;
import emds.epi.impl.baseservice.BaseNodeData;
import emds.util.Duration;
import emds.util.TimeUnit;

import java.util.TreeSet;

/**
 * Test command: does one step inside the node process that receives it (the test classes are on the
 * nodes' class path).
 */
public class InNodeCommand extends TransientClusterCommand<String> {

    private static final long serialVersionUID = 1L;

    /** the global lock a node holds between the steps "lock" and "release" */
    private static Lock held;

    private final String step;

    public InNodeCommand(String step) {
        this.step = step;
    }

    public String serveMethod() throws EpiBaseException {
        SecurityContext.assignAndImpersonateServer();
        LockingService locking = ServiceRegistry.getServiceInstance("LockingService", LockingService.class);
        if (step.equals("fail")) {
            throw new TechnicalException("refused on " + BaseNodeData.getNodeId(), false);
        } else if (step.equals("logGroups")) {
            LogService log = ServiceRegistry.getServiceInstance("LogService", LogService.class);
            TreeSet<String> nodes = new TreeSet<String>();
            for (LogGroup group : log.getLogGroups()) {
                log.getLogFiles(group);
                nodes.add(group.getNodeID());
            }
            return nodes.toString();
        } else if (step.equals("lock")) {
            try {
                held = locking.aquireLock("GLOBAL", "LTA", new Duration(1, TimeUnit.SECOND), true, true);
            } catch (TechnicalException e) {
                return "busy";
            }
            return "locked";
        }
        locking.releaseLock(held);
        return "released";
    }

    public boolean wantExceptionOnMissingNode() {
        return true;
    }
}
