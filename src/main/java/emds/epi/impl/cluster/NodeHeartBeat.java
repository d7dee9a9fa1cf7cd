package emds.epi.impl.cluster;

import emds.util.SQLStatementRepository;

/**
 * access the node heart beat table to get the state of a cluster node
 * 
 * 
 */
public class NodeHeartBeat extends ClusterHeartBeat {

	/**
	 * table name
	 */
	final static String SQL_TABLE = SQLStatementRepository.get("emds.epi.impl.cluster.nodeheartbeat.SQL_TABLE");
	/**
	 * node column
	 */
	final static String SQL_NODE_COL = SQLStatementRepository.get("emds.epi.impl.cluster.nodeheartbeat.SQL_NODE_COL");
	/**
	 * heatbeat time column
	 */
	final static String SQL_TICK_TICK = SQLStatementRepository.get("emds.epi.impl.cluster.nodeheartbeat.SQL_TICK_TICK");
	/**
	 * constructor
	 * 
	 */
	public NodeHeartBeat() {
		super(SQL_TABLE,SQL_NODE_COL,SQL_TICK_TICK);
	}

}
