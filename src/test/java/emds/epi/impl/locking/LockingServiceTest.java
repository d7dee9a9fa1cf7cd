/*
 * Checks the LockingService and the cluster lock implementation. Shared locks on one name can be
 * held together, but while any of them is held, an exclusive request from another thread is
 * refused. Locks taken through a runtime context's LockingRequisition are freed when the context
 * commits or rolls back. Releasing a cluster lock removes only this node's row and leaves a row
 * that another node holds on the same name.
 */
package emds.epi.impl.locking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.sync.Lock;
import emds.epi.decl.server.sync.LockingRequisition;
import emds.epi.decl.server.sync.LockingService;
import emds.epi.impl.TestServer;
import emds.epi.impl.context.RuntimeContext;
import emds.epi.impl.context.RuntimeContextHandle;
import emds.util.Duration;
import emds.util.TimeUnit;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.Test;

public class LockingServiceTest {

    /**
     * The duration passed to every lock request in these tests, kept short so refused requests
     * return quickly.
     */
    private static final Duration SHORT = new Duration(100, TimeUnit.MILLISECOND);

    /**
     * @return what another thread gets when it asks for the exclusive lock
     */
    private static String tryFromOtherThread(final String name) throws Exception {
        ExecutorService other = Executors.newSingleThreadExecutor();
        try {
            return other.submit(new Callable<String>() {
                public String call() throws Exception {
                    LockingService locking = ServiceRegistry.getServiceInstance("LockingService", LockingService.class);
                    try {
                        locking.releaseLock(locking.aquireLock("test", name, SHORT, true, false));
                        return "acquired";
                    } catch (TechnicalException e) {
                        return "refused";
                    }
                }
            }).get();
        } finally {
            other.shutdown();
        }
    }

    @Test
    public void exclusiveLockKeepsOthersOutUntilReleased() throws Exception {
        TestServer.get();
        LockingService locking = ServiceRegistry.getServiceInstance("LockingService", LockingService.class);
        Lock shared = locking.aquireLock("test", "plain", SHORT, false, false);
        // A second shared lock on the same name is granted while the first is still held.
        Lock secondShared = locking.aquireLock("test", "plain", SHORT, false, false);
        assertEquals("refused", tryFromOtherThread("plain"));
        locking.releaseLock(shared);
        locking.releaseLock(secondShared);
        // The exclusive request from another thread succeeds only after both shared locks are
        // released.
        assertEquals("acquired", tryFromOtherThread("plain"));
    }

    @Test
    public void contextLocksAreReleasedWhenTheContextEnds() throws Exception {
        TestServer.get();
        // Runs the same steps twice: ending the context once by commit and once by rollback.
        for (boolean commit : new boolean[] { true, false }) {
            RuntimeContextHandle handle = RuntimeContext.createContext(false);
            try {
                LockingRequisition requisition = RuntimeContext.obtainContext().getContextObject(LockingRequisition.class);
                Lock lock = requisition.aquireLock("test", "context", SHORT, true, false);
                assertNotNull(lock);
                // Asking again for the same lock in the same context returns an equal lock instead
                // of being refused.
                assertEquals(lock, requisition.aquireLock("test", "context", SHORT, true, false));
                assertEquals("refused", tryFromOtherThread("context"));
                if (commit) {
                    handle.commit();
                } else {
                    handle.rollback();
                }
            } finally {
                handle.close();
            }
            // Once the context is closed, its lock is gone and the other thread gets it.
            assertEquals("acquired", tryFromOtherThread("context"));
        }
    }

    @Test
    public void releasingAClusterLockLeavesTheEntryOfAnotherNodeWithTheSameTick() throws Exception {
        TestServer.get();
        // Built directly instead of through the registry. loadConfiguration(null) is called before
        // any lock request, and prepareLock runs before the other node's row is inserted.
        ClusterLockService cluster = new ClusterLockService();
        cluster.loadConfiguration(null);
        try {
            cluster.prepareLock("test", "shared");
            // another node holds the lock shared, with the first tick of its own counter
            TestServer.execute("insert into ORC_CLUSTER_LOCK (LCK_NAME, LCK_STATE, LCK_OWNER, LCK_NAMESPACE, LCK_TYPE, LCK_TICK)"
                    + " values ('shared', 'CLOSE', 'node2', 'test', 'S', 'TCK0')");
            // Takes and releases a shared cluster lock on the same name as the foreign row. The
            // release must remove only this node's entry.
            cluster.releaseLock(cluster.aquireLock("test", "shared", SHORT, false, true));
            try {
                // node2's shared row is still there, so an exclusive request must be refused.
                cluster.aquireLock("test", "shared", SHORT, true, true);
                fail("the other node still holds the lock");
            } catch (TechnicalException expected) {
            }
        } finally {
            cluster.releaseService();
            // Deletes every row of the test namespace so later runs start without leftover locks.
            TestServer.execute("delete from ORC_CLUSTER_LOCK where LCK_NAMESPACE = 'test'");
        }
    }
}
