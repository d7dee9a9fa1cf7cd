package emds.epi.decl.server.cluster;

/**
 * A service that serves the whole cluster and hands the commands of the nodes to its local part.
 */
public interface LocalClusterService<T> {

    /**
     * @return the part that serves this node only
     */
    T getLocalService();
}
