package emds.epi.decl.server.cluster;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.baseservices.Service;

import java.io.Serializable;
import java.util.Collection;
import java.util.Map;

/**
 * The nodes of the cluster (service "ClusterService"): runs commands on them and knows the master.
 */
public interface ClusterService extends Service {

    /**
     * Runs the command on every node that takes part.
     *
     * @return the result of each node, by node id
     */
    Map<String, Serializable> executeClusterCommand(ClusterCommand command, MasterCallback callback)
            throws EpiBaseException;

    /**
     * Runs the command on one node, null for this one.
     */
    Serializable executeNodeCommand(String node, ClusterCommand command, MasterCallback callback)
            throws EpiBaseException;

    Collection<String> getClusterNodes();

    /**
     * @return the master this node knows, null when it knows none or another one than given
     */
    String checkMasterNode(String activeMaster);

    void setMasterNode(String masterNode);

    /**
     * @return -1 when no master is known, 0 when this node is the master, 1 when another node is
     */
    int getNodeState();

    /**
     * @return the state the node is recorded with
     */
    String getNodeState(String node);
}
