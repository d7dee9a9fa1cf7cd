package emds.epi.decl.server.state.data;

import java.io.Serializable;

/**
 * A node of the cluster as the cluster table records it, with what this node saw of it: how often
 * its tick was read unchanged, its runtime state and whether it is the master.
 */
public class OrchestraNodeInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String nodeID;
    private long tick;
    private long repeatCount;
    private String ip;
    private int port;
    private String state;
    private int runtimeState;
    private boolean masterNode;

    public OrchestraNodeInfo(String nodeID, long tick, long repeatCount, String ip, int port, String state) {
        this.nodeID = nodeID;
        this.tick = tick;
        this.repeatCount = repeatCount;
        this.ip = ip;
        this.port = port;
        this.state = state;
    }

    public String getNodeID() {
        return nodeID;
    }

    public long getTick() {
        return tick;
    }

    public void setTick(long tick) {
        this.tick = tick;
    }

    public long getRepeatCount() {
        return repeatCount;
    }

    public void setRepeatCount(long repeatCount) {
        this.repeatCount = repeatCount;
    }

    public void incRepeatCount() {
        repeatCount++;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    /**
     * @return the server state of the node (ServerLifecycle), -1 when it did not answer
     */
    public int getRuntimeState() {
        return runtimeState;
    }

    public void setRuntimeState(int runtimeState) {
        this.runtimeState = runtimeState;
    }

    public boolean isMasterNode() {
        return masterNode;
    }

    public void setMasterNode(boolean masterNode) {
        this.masterNode = masterNode;
    }

    @Override
    public String toString() {
        return "node " + nodeID + " at " + ip + ":" + port + " state " + state + " tick " + tick + " repeat " + repeatCount;
    }
}
