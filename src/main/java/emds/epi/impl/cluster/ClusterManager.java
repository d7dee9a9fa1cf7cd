/*
 * Command-line tool that inspects and edits the ORC_CLUSTER_ENVIRONMENT table of cluster nodes.
 * main checks the arguments, starts a service registry from a cluster manager configuration
 * resource and prints the table. It then runs the requested command: info prints the table again,
 * remove deletes a node's row, and shutdown sets the node's state. Remove and shutdown first go
 * through showNodeState, which asks for confirmation when the node is recorded as ACTIVE. Each
 * database method looks up DatabaseService in the registry, takes its own connection and releases
 * it in a finally block.
 */
package emds.epi.impl.cluster;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.baseservices.RuntimeDatabaseService;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.state.data.OrchestraNodeInfo;
import emds.epi.impl.configuration.ServiceRegistryImpl;
import emds.epi.impl.serverstate.ContainerState;
import emds.epi.impl.util.ResourceHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class ClusterManager {
	
	/**
	 * Shared console reader that showNodeState uses to read the confirmation answer from standard
	 * input.
	 */
	private static BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));

	/**
	 * Columns are read by position: 1 address, 2 cluster port, 3 state, 4 tick. obtainNodeInfo
	 * depends on this order.
	 */
	final static String SQL_GET_NODE = 
			"select CEN_IP_ADDRESS, CEN_CLUSTER_PORT, CEN_STATE, CEN_TICK "+
			"from ORC_CLUSTER_ENVIRONMENT where CEN_NODE_NAME = ?";
	
	/**
	 * Uses the same column order as SQL_GET_NODE, with the node name added as column 5. There is
	 * no where clause, so every row is listed.
	 */
	final static String SQL_GET_NODE_INFOS = 
			"select CEN_IP_ADDRESS, CEN_CLUSTER_PORT, CEN_STATE, CEN_TICK, CEN_NODE_NAME "+
			"from ORC_CLUSTER_ENVIRONMENT";

	final static String SQL_REMOVE_NODE = 
			"delete from ORC_CLUSTER_ENVIRONMENT where CEN_NODE_NAME = ?";
	
	/**
	 * Placeholder 1 takes the new state and placeholder 2 the node name.
	 */
	final static String SQL_UPDATE_STATE = 
			"update ORC_CLUSTER_ENVIRONMENT set CEN_STATE = ? where CEN_NODE_NAME = ?";
	
	/**
	 * Reads the cluster manager configuration as a resource through ContainerState's class loader
	 * and initializes a new service registry with it. main runs this before any database method.
	 */
	public static void initializeEnvironment() throws Exception{
		ClassLoader containerClassLoader = ContainerState.class.getClassLoader();
		InputStream theStream = containerClassLoader.getResourceAsStream("config/orchestra_configuration_cluster_manager.xml");		
		
		System.out.println("Initializing orchestra command layer.");
		ServiceRegistryImpl serviceRegistry = new ServiceRegistryImpl();
		serviceRegistry.initialize(theStream, true);
	}

	public static void printUsage() {
		System.err.println("Usage: ClusterManager [info [repeat]][remove <node>]|[shutdown <node> [force]]");
	}
	
	/**
	 * Returns null when no row has the given name; otherwise builds the info from the first
	 * matching row. A SQLException becomes a TechnicalException, and the statement, result set and
	 * connection are closed or released in every case.
	 */
	public static OrchestraNodeInfo obtainNodeInfo(String node) throws EpiBaseException {
		RuntimeDatabaseService databaseService = ServiceRegistry.getServiceInstance("DatabaseService", RuntimeDatabaseService.class);
        Connection connection = databaseService.getConnection(null);
        
        PreparedStatement statement = null;
        ResultSet resSet = null;
        
        try {
			statement = connection.prepareStatement(SQL_GET_NODE);
			statement.setString(1, node);
			resSet = statement.executeQuery();
			if (!resSet.next()) {
				return null;
			}
			
			// The name comes from the argument, not from the row. Tick is column 4, address column
			// 1, port column 2 and state column 3.
			return new OrchestraNodeInfo(node, resSet.getLong(4), 0, resSet.getString(1), resSet.getInt(2),resSet.getString(3));
			
        } catch (SQLException e) {
            throw new TechnicalException("Failed to obtain node info from cluster environment", e, false);
        } finally {
            ResourceHelper.close(statement);
            ResourceHelper.close(resSet);
            databaseService.releaseConnection(connection);           
        }
	}
	
	/**
	 * Prints a separator line and then one line per table row, using OrchestraNodeInfo's text
	 * form. An empty table prints only the separator.
	 */
	public static void printNodInfos() throws EpiBaseException {
		RuntimeDatabaseService databaseService = ServiceRegistry.getServiceInstance("DatabaseService", RuntimeDatabaseService.class);
        Connection connection = databaseService.getConnection(null);
        
        PreparedStatement statement = null;
        ResultSet resSet = null;
        
        try {
			statement = connection.prepareStatement(SQL_GET_NODE_INFOS);
			resSet = statement.executeQuery();
			System.out.println("===================================================================================");
			while (resSet.next()) {				
				OrchestraNodeInfo info = new OrchestraNodeInfo(resSet.getString(5), resSet.getLong(4), 0, resSet.getString(1), resSet.getInt(2),resSet.getString(3));
				System.out.println(info);
			}
         } catch (SQLException e) {
            throw new TechnicalException("Failed to print cluster environment", e, false);
        } finally {
            ResourceHelper.close(statement);
            ResourceHelper.close(resSet);
            databaseService.releaseConnection(connection);           
        }
	}
	
	/**
	 * Deletes every row with that name and commits. A name with no matching row deletes nothing
	 * and reports no error.
	 */
	public static void removeClusterNode(String node) throws EpiBaseException {
		RuntimeDatabaseService databaseService = ServiceRegistry.getServiceInstance("DatabaseService", RuntimeDatabaseService.class);
        Connection connection = databaseService.getConnection(null);
        
        PreparedStatement statement = null;
        
        try {
        	System.out.println("Removing node "+node+" from cluster environment");
			statement = connection.prepareStatement(SQL_REMOVE_NODE);
			statement.setString(1, node);
			
			statement.executeUpdate();
			connection.commit();

        } catch (SQLException e) {
            throw new TechnicalException("Failed to remove node from cluster environment", e, false);
        } finally {
            ResourceHelper.close(statement);
            databaseService.releaseConnection(connection);           
        }
	}
	
	/**
	 * Confirmation gate for remove and shutdown. Only a known node in state ACTIVE triggers the
	 * question. An answer of "n" or "N", or end of input, ends the process with exit code 0. Any
	 * other answer, even an empty line, lets the command go ahead. An unknown node passes without
	 * a prompt.
	 */
	public static void showNodeState(String node) throws EpiBaseException, IOException {
		OrchestraNodeInfo nodeInfo = obtainNodeInfo(node);
		String answer = "";

		if (nodeInfo != null && nodeInfo.getState().equals("ACTIVE")) {
			System.out.print("Clusternode seems to be active. To you want to proceed (y/n) ");
			answer = reader.readLine();
			if (answer == null || answer.equalsIgnoreCase("N")) {
				System.exit(0);
			}
		}
	}
	
	/**
	 * Stores SHUTDOWNOK as the new state when force is set and SHUTDOWN otherwise, then commits.
	 * For example, "shutdown node1 force" stores SHUTDOWNOK for node1. A name with no matching row
	 * changes nothing.
	 */
	public static void shutdownClusterNode(String node, boolean force) throws EpiBaseException {
		RuntimeDatabaseService databaseService = ServiceRegistry.getServiceInstance("DatabaseService", RuntimeDatabaseService.class);
        Connection connection = databaseService.getConnection(null);
        
        PreparedStatement statement = null;
        
        try {
        	System.out.println("Setting state of cluster node "+node+" to shutdown. Force:"+force);
			statement = connection.prepareStatement(SQL_UPDATE_STATE);
			statement.setString(1, force? "SHUTDOWNOK" : "SHUTDOWN");
			statement.setString(2, node);
			
			statement.executeUpdate();
			connection.commit();

        } catch (SQLException e) {
            throw new TechnicalException("Failed to obtain node info from cluster environment", e, false);
        } finally {
            ResourceHelper.close(statement);
            databaseService.releaseConnection(connection);           
        }
	}
	
	/**
	 * Prints the usage and exits with code 1 in three cases: there is no argument, the command is
	 * not info, remove or shutdown, or remove or shutdown lacks a node name. Surplus arguments are
	 * not rejected.
	 */
	private static void checkArguments(String[] args) {
		if (args.length < 1) {
			printUsage();
			System.exit(1);
		}
		
		if (!args[0].equals("remove") && !args[0].equals("shutdown") && !args[0].equals("info")) {
			printUsage();
			System.exit(1);
		}
		
		if (args[0].equals("remove") && args.length< 2) {
			printUsage();
			System.exit(1);
		}
		
		if (args[0].equals("shutdown") && args.length< 2) {
			printUsage();
			System.exit(1);
		}
	}
	
	public static void main(String[] args) {
		checkArguments(args);
		
		try {
			initializeEnvironment();
			System.out.println("Current cluster state:");
			// The table is printed here before any command runs, so plain info shows it twice.
			printNodInfos();
			System.out.println("");
			
			if (args[0].equals("info")) {
				boolean repeat = false;
				// Repeat is on only with exactly two arguments whose second is "repeat"; the loop
				// then never ends on its own. A single run still waits 5 seconds before the
				// process exits.
				if (args.length == 2) {
					if (args[1].equals("repeat")) {
						repeat = true;
					}
				}
				
				do {
					printNodInfos();
					System.out.println("");
					Thread.sleep(5000);					
				} while (repeat);
			}
			else if (args[0].equals("remove")) {
				showNodeState(args[1]);
				removeClusterNode(args[1]);
			}
			else if (args[0].equals("shutdown")) {
				showNodeState(args[1]);
				// Force needs exactly three arguments with the third equal to "force". For
				// example, "shutdown n1 force" gives true and "shutdown n1 now" gives false.
				shutdownClusterNode(args[1], args.length == 3 ? args[2].equals("force") : false);
			}
		} catch (Exception e) {
			// Any exception, including an interrupted sleep, is reported with its message and ends
			// the process with exit code 1.
			System.err.println("Error in operation: "+e.getLocalizedMessage());
			System.exit(1);
		}
		
		System.exit(0);
	}
}
