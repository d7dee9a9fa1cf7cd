package emds.epi.decl.server.cluster;

import emds.epi.decl.server.baseservices.Service;

/**
 * The cluster service ("ClusterService").
 */
public interface ClusterService extends Service {

	/**
	 * @return 0 when this node is the master
	 */
	int getNodeState();
}
