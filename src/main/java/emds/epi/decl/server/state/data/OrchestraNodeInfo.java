package emds.epi.decl.server.state.data;

import java.io.Serializable;

/**
 * A node of the cluster as the cluster table records it.
 */
public class OrchestraNodeInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String nodeID;
    private final long tick;
    private final long repeatCount;
    private final String ip;
    private final int port;
    private final String state;

    public OrchestraNodeInfo(String nodeID, long tick, long repeatCount, String ip, int port, String state) {
        this.nodeID = nodeID;
        this.tick = tick;
        this.repeatCount = repeatCount;
        this.ip = ip;
        this.port = port;
        this.state = state;
    }

    public String getState() {
        return state;
    }

    @Override
    public String toString() {
        return "node " + nodeID + " at " + ip + ":" + port + " state " + state + " tick " + tick + " repeat " + repeatCount;
    }
}
