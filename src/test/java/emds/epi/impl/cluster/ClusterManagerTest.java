/*
 * Inserts an ACTIVE node row into the runtime database and drives ClusterManager on it. A shutdown
 * with false sets SHUTDOWN, a shutdown with true sets SHUTDOWNOK, and removal deletes the row, so
 * the lookup then returns null.
 */
package emds.epi.impl.cluster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import emds.epi.impl.TestServer;

import org.junit.Test;

public class ClusterManagerTest {

    @Test
    public void shutdownAndRemoveANode() throws Exception {
        TestServer.get();
        // TestServer.execute commits the insert before ClusterManager reads the row.
        TestServer.execute("insert into ORC_CLUSTER_ENVIRONMENT (CEN_NODE_NAME, CEN_IP_ADDRESS, CEN_CLUSTER_PORT, CEN_STATE, CEN_TICK)"
                + " values (?, '127.0.0.1', 7000, 'ACTIVE', 0)", "nodeX");

        ClusterManager.shutdownClusterNode("nodeX", false);
        assertEquals("SHUTDOWN", ClusterManager.obtainNodeInfo("nodeX").getState());
        ClusterManager.shutdownClusterNode("nodeX", true);
        assertEquals("SHUTDOWNOK", ClusterManager.obtainNodeInfo("nodeX").getState());
        ClusterManager.removeClusterNode("nodeX");
        assertNull(ClusterManager.obtainNodeInfo("nodeX"));
    }
}
