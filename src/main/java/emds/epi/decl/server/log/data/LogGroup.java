/*
 * Serializable bean naming a log group and its node; both values are null until set.
 */
package emds.epi.decl.server.log.data;

import java.io.Serializable;

public class LogGroup implements Serializable {

    private static final long serialVersionUID = 1L;

    private String groupName;
    private String nodeID;

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public String getNodeID() {
        return nodeID;
    }

    public void setNodeID(String nodeID) {
        this.nodeID = nodeID;
    }
}
