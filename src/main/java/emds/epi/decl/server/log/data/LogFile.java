/*
 * Serializable bean describing one log file for the log service: its group, directory, name, size,
 * modification time and node. Size and modification time are held as text, not as numbers.
 */
package emds.epi.decl.server.log.data;

import java.io.Serializable;

public class LogFile implements Serializable {

    private static final long serialVersionUID = 1L;

    private String group;
    private String directory;
    private String name;
    /**
     * Kept as a string; the setter stores whatever text it gets.
     */
    private String size;
    private String modified;
    /**
     * Names the node the file lives on; it is null until set.
     */
    private String nodeID;

    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public String getDirectory() {
        return directory;
    }

    public void setDirectory(String directory) {
        this.directory = directory;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public String getModified() {
        return modified;
    }

    public void setModified(String modified) {
        this.modified = modified;
    }

    public String getNodeID() {
        return nodeID;
    }

    public void setNodeID(String nodeID) {
        this.nodeID = nodeID;
    }
}
