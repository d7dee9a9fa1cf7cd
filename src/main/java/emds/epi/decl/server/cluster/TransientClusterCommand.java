package emds.epi.decl.server.cluster;

import emds.epi.decl.exceptions.EpiBaseException;

import java.io.Serializable;

/**
 * A command whose result each node sends back while the sender waits.
 */
public abstract class TransientClusterCommand<T extends Serializable> extends ClusterCommand {

    private static final long serialVersionUID = 1L;

    /**
     * Runs on the receiving node.
     */
    public abstract T serveMethod() throws EpiBaseException;

    /**
     * @return true to fail when a node of the cluster is inactive
     */
    public abstract boolean wantExceptionOnMissingNode();

    /**
     * @return true to fail when a node cannot be reached or fails, false to take its error as its
     *         result
     */
    public boolean throwExceptionOnCommError() {
        return true;
    }

    /**
     * @return true to run the command also on the sending node
     */
    public boolean executeOnMaster() {
        return true;
    }
}
