/*
 * Carries an installation's name, a cluster flag and its list of nodes as one serializable value.
 * Nothing in this class keeps the cluster flag consistent with the number of nodes.
 */
package emds.epi.decl.server.state.data;

import java.io.Serializable;
import java.util.List;

/**
 * A server installation: one node alone, or the nodes of a cluster.
 */
public class OrchestraInstance implements Serializable {

    private static final long serialVersionUID = 1L;

    private String instanceName;
    private boolean cluster;
    /**
     * Null until it is set, and returned as stored, so edits made through getOrchestraNodes change
     * this object. Serializing the instance also requires the list implementation itself to be
     * Serializable.
     */
    private List<OrchestraNodeInfo> orchestraNodes;

    public String getInstanceName() {
        return instanceName;
    }

    public void setInstanceName(String instanceName) {
        this.instanceName = instanceName;
    }

    public boolean isCluster() {
        return cluster;
    }

    public void setCluster(boolean cluster) {
        this.cluster = cluster;
    }

    public List<OrchestraNodeInfo> getOrchestraNodes() {
        return orchestraNodes;
    }

    public void setOrchestraNodes(List<OrchestraNodeInfo> orchestraNodes) {
        this.orchestraNodes = orchestraNodes;
    }
}
