/*
 * Runs cluster cleanup statements, looked up by key in SQLStatementRepository, on a connection the
 * caller supplies. The statements mark a node dead, release its locks and release queue entries.
 * Nothing here commits or closes the connection, so the transaction stays with the caller.
 */
package emds.epi.impl.cluster;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.impl.util.ResourceHelper;
import emds.util.SQLStatementRepository;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public class ClusterNodeRestart {

	static final String SQL_NODE_DEAD = SQLStatementRepository
			.get("emds.epi.impl.cluster.clusternoderestart.SQL_NODE_DEAD");
	static final String SQL_RELEASE_LOCK = SQLStatementRepository
			.get("emds.epi.impl.cluster.clusternoderestart.SQL_RELEASE_LOCK");
	static final String SQL_RELEASE_QUEUE = SQLStatementRepository
			.get("emds.epi.impl.cluster.clusternoderestart.SQL_RELEASE_QUEUE");

	/**
	 * Binds each parameter as a string in the given order, parameter i to placeholder i+1. Any
	 * SQLException is wrapped in a TechnicalException, and the statement is closed either way.
	 */
	private static void simpleExecute(Connection connection, String statement, String... params)
			throws TechnicalException {
		PreparedStatement statementExec = null;
		try {
			statementExec = connection.prepareStatement(statement);
			for (int i = 0; i < params.length; i++) {
				statementExec.setString(i + 1, params[i]);
			}
			statementExec.execute();

		} catch (SQLException e) {
			throw new TechnicalException(e, true);
		} finally {
			ResourceHelper.close(statementExec);
		}
	}

	public static void onSetNodeState(Connection connection, String nodeID) throws EpiBaseException {
		simpleExecute(connection, SQL_NODE_DEAD, nodeID);
	}

	public static void onRelaseLocks(Connection connection, String nodeID) throws EpiBaseException {
		simpleExecute(connection, SQL_RELEASE_LOCK, nodeID);
	}

	public static void onRelaseAllRessources(Connection connection, String failedNodeID, String localNode)
			throws EpiBaseException {
		simpleExecute(connection, SQL_RELEASE_LOCK, failedNodeID);
		// The queue statement gets the local node as its first placeholder and the failed node as
		// its second.
		simpleExecute(connection, SQL_RELEASE_QUEUE, localNode, failedNodeID);
	}
}
