/*
 * Registers this server node in a shared database state table, keeps an in-memory map of peer
 * nodes, runs cluster commands against those peers, elects a master node, and reacts when a peer
 * is reported inactive. On start, loadConfiguration reads the environment parameters, replaces
 * this node's row with a fresh STARTUP row, loads every stored node into communicationNodes, and
 * then starts the alive ticker and the command server. startup() later marks the row ACTIVE and
 * shutdown() marks it SHUTDOWN. Before commands are sent, the node map is refreshed from the
 * ticker's cluster info. masterNode is mutable state shared by voting, peer inquiries and
 * setMasterNode, while the scenario sets change only when the surrounding transaction commits.
 */
package emds.epi.impl.cluster;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.baseservices.ConfigurationElement;
import emds.epi.decl.server.baseservices.EnvironmentSettingsService;
import emds.epi.decl.server.baseservices.ManagedServiceBase;
import emds.epi.decl.server.baseservices.ServerStateManager;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.cluster.ClusterCommand;
import emds.epi.decl.server.cluster.ClusterService;
import emds.epi.decl.server.cluster.MasterCallback;
import emds.epi.decl.server.cluster.TransientClusterCommand;
import emds.epi.decl.server.event.EventAction;
import emds.epi.decl.server.event.EventClient;
import emds.epi.decl.server.event.EventService;
import emds.epi.decl.server.event.EventSource;
import emds.epi.decl.server.event.EventType;
import emds.epi.decl.server.event.SystemEvent;
import emds.epi.decl.server.security.SecurityContext;
import emds.epi.decl.server.state.ServerLifecycle;
import emds.epi.decl.server.state.data.OrchestraInstance;
import emds.epi.decl.server.state.data.OrchestraNodeInfo;
import emds.epi.decl.server.sync.LockingRequisition;
import emds.epi.impl.baseservice.BaseNodeData;
import emds.epi.impl.cluster.command.CheckClusterMaster;
import emds.epi.impl.cluster.command.ServerStateGetState;
import emds.epi.impl.cluster.command.SetMasterNode;
import emds.epi.impl.context.RuntimeContext;
import emds.epi.impl.context.RuntimeContextHandle;
import emds.epi.impl.context.TransactionAdapter;
import emds.epi.impl.serverstate.DeploymentManager;
import emds.epi.impl.util.ResourceHelper;
import emds.util.Duration;
import emds.util.LocalizedStringRepository;
import emds.util.SQLStatementRepository;
import emds.util.TimeUnit;
import emds.util.collection.ConcurrentHashMapEmptyKey;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * checkAndVoteForMaster fetches the ClusterService registered in ServiceRegistry instead of
 * calling this object directly, so its inquiry and vote commands go through whatever instance is
 * registered under that name.
 */
public class DatabaseClusterService extends ManagedServiceBase implements ClusterService {
  
  private static Logger logger = Logger.getLogger("emds.runtime.cluster");
  
  /**
   * Statement texts are looked up once, at class load, by key from SQLStatementRepository; each
   * method binds its parameters by position, so the order used below must match the statement
   * text.
   */
  final static String SQL_UPDATE_STATE = SQLStatementRepository.get(
      "emds.epi.impl.cluster.databaseclusterservice.SQL_UPDATE_STATE");
  final static String SQL_CLUSTER_STATE = SQLStatementRepository.get(
      "emds.epi.impl.cluster.databaseclusterservice.SQL_CLUSTER_STATE");
  final static String SQL_CLUSTER_STATE_ALL = SQLStatementRepository.get(
      "emds.epi.impl.cluster.databaseclusterservice.SQL_CLUSTER_STATE_ALL");
  final static String SQL_CLUSTER_STATE_ACTIVE = SQLStatementRepository.get(
      "emds.epi.impl.cluster.databaseclusterservice.SQL_CLUSTER_STATE_ACTIVE");
  final static String SQL_DELETE_NODE_ENTRY = SQLStatementRepository.get(
      "emds.epi.impl.cluster.databaseclusterservice.SQL_DELETE_NODE_ENTRY");
  final static String SQL_INSERT_NODE_ENTRY = SQLStatementRepository.get(
      "emds.epi.impl.cluster.databaseclusterservice.SQL_INSERT_NODE_ENTRY");
  final static String SQL_CLUSTER_NODES = SQLStatementRepository.get(
      "emds.epi.impl.cluster.databaseclusterservice.SQL_CLUSTER_NODES");
  final static String SQL_UPDATE_STATE_SECURE = SQLStatementRepository.get("emds.epi.impl.cluster.databaseclusterservice.SQL_UPDATE_STATE_SECURE");
  
  /**
   * This node's identifier from runtime.nodeid; it keys both the state table row and this node's
   * entry in communicationNodes.
   */
  private String nodeID;
  private String ipAddr;
  private int port;
  /**
   * Heartbeat interval in seconds as configured; it is converted to milliseconds when the alive
   * ticker is created.
   */
  private int heartBeat;
  private volatile ClusterAliveTicker aliveTicker;
  private CommandServer commandServer;  
  private boolean wantAutomaticSwitch = false;
  
  /**
   * Peer nodes keyed by node id, including this node. The map is filled from all stored rows in
   * loadConfiguration and refreshed by updateCommunicationNodes; this class only adds or updates
   * entries, so a node that once appeared stays in the map.
   */
  private volatile Map<String, CommunicationNode> communicationNodes = new ConcurrentHashMap<String, CommunicationNode>();
  /**
   * Id of the elected master; null means no master is known, for example before the first vote,
   * after shutdown, or after a failed vote.
   */
  private String masterNode;
  private boolean loadBalancingIsActive = false;
  
  /**
   * TCP timeout in milliseconds handed to each CommunicationNode; the default is 15000, and
   * loadConfiguration may raise or lower it but not below 5000.
   */
  private int tcpTimeout = 15000;
  
  @Override
  public String getNodeState(String nodeName) {
    // Reads only the cached map and does not refresh it, so the state is the one seen at the last
    // refresh, and "N/A" marks an unknown node.
    CommunicationNode node = communicationNodes.get(nodeName);
    if (node == null) {
      return "N/A";
    } else {
      return node.getNodeInfo().getState();
    }
  }
  
  /**
   * Binds the state to the first parameter and the node id to the second, and returns the number
   * of rows updated. When no row matches and wantExceptionOnError is set, it throws the "not
   * correctly maintained" TechnicalException. The caller owns the connection and decides when to
   * commit.
   */
  int updateClusterState(Connection connection, String state, boolean wantExceptionOnError, String clusterNode)
    throws EpiBaseException {
    
    PreparedStatement stmtUpdate = null;
    try {
      stmtUpdate = connection.prepareStatement(SQL_UPDATE_STATE);
      stmtUpdate.setString(1, state);
      stmtUpdate.setString(2, clusterNode);
      
      int count = stmtUpdate.executeUpdate();
      
      // Zero rows means the node has no row in the state table; startup asks for the exception,
      // while shutdown and loadConfiguration accept a missing row.
      if (count == 0 && wantExceptionOnError) {
        throw new TechnicalException(
            LocalizedStringRepository.get("exception.cluster_environment_is_not_correctly_maintained"),
            false);
      }
      return count;
    } catch (SQLException e) {
      throw new TechnicalException(
          LocalizedStringRepository.get("exception.failed_to_initialize_cluster_state"),
          e,
          false);
    } finally {
      ResourceHelper.close(stmtUpdate);
    }
    
  }

  /**
   * Returns the affected row count and never throws for zero rows; SQL errors are still wrapped.
   * A shutdown state that a peer or the ClusterManager set is kept.
   */
  int updateClusterStateSecure(Connection connection, String state, boolean wantExceptionOnError, String clusterNode)
      throws EpiBaseException {
      
      PreparedStatement stmtUpdate = null;
      try {
        stmtUpdate = connection.prepareStatement(SQL_UPDATE_STATE_SECURE);
        stmtUpdate.setString(1, state);
        stmtUpdate.setString(2, clusterNode);
        
        return stmtUpdate.executeUpdate();
      } catch (SQLException e) {
        throw new TechnicalException(
            LocalizedStringRepository.get("exception.failed_to_initialize_cluster_state"),
            e,
            false);
      } finally {
        ResourceHelper.close(stmtUpdate);
      }
      
    }
  
  /**
   * Marks this node ACTIVE and insists that its row exists, which holds because loadConfiguration
   * inserted it earlier.
   */
  @Override
  public void startup(DeploymentManager deploymentManager)
    throws EpiBaseException {
    super.startup(deploymentManager);
    RuntimeContext runtimeContext = RuntimeContext.obtainContext();
    Connection connection = runtimeContext.getContextObject(Connection.class);
    updateClusterState(connection, "ACTIVE", true, nodeID);
    
    // The callback copies every installed scenario into the activated set only when the startup
    // transaction commits; after a rollback the activated set is left as it was.
    RuntimeContext.obtainContext().registerMember(new TransactionAdapter() {
      @Override
      public void close() {
        if (super.getProtocollState() == TransactionAdapter.STATE_COMMITTED) {
          synchronized (activatedScenarios) {
            activatedScenarios.addAll(installedScenarios);
          }
        }
      }
    });
  }
  
  /**
   * Passes false so a missing row does not abort shutdown; clearing masterNode makes isMasterNode
   * return false and getNodeState return -1 afterwards.
   */
  @Override
  public void shutdown(DeploymentManager deploymentManager)
    throws EpiBaseException {
    super.shutdown(deploymentManager);
    
    Connection connection = RuntimeContext.obtainContext().getContextObject(Connection.class);
    updateClusterState(connection, "SHUTDOWN", false, nodeID);
    masterNode = null;
  }

  /**
   * load all cluster nodes from db.
   * @throws EpiBaseException
   */
  public static Set<String> loadClusterNodes()
    throws EpiBaseException {
    RuntimeContext runtimeContext = RuntimeContext.obtainContext();
    Connection connection = null;
    Set<String> result = new HashSet<String>();
    PreparedStatement statement = null;
    ResultSet resSet = null;
    
    try {
      connection = runtimeContext.getContextObject(Connection.class);
      statement = connection.prepareStatement(SQL_CLUSTER_NODES);
      resSet = statement.executeQuery();
      while (resSet.next()) {
        result.add(resSet.getString(1));
      }
    } catch (EpiBaseException e) {
      throw e;
    } catch (SQLException e) {
      throw new TechnicalException(
          LocalizedStringRepository.get("exception.failed_to_load_cluster_nodes"),
          e, true);
    } finally {
      ResourceHelper.close(resSet);
      ResourceHelper.close(statement);
    }
    return result;
  }
  
  /**
   * Builds one OrchestraNodeInfo per row from five columns, with the third constructor argument
   * fixed at 0L. With no rows the list is empty.
   */
  public static List<OrchestraNodeInfo> loadClusterNodeInfo(boolean onlyActive)
    throws EpiBaseException {
    RuntimeContext runtimeContext = RuntimeContext.obtainContext();
    Connection connection = runtimeContext.getContextObject(Connection.class);
    PreparedStatement statement = null;
    ResultSet resSet = null;
    
    List<OrchestraNodeInfo> result = new ArrayList<OrchestraNodeInfo>();
    try {
      // onlyActive selects the active-only statement; every caller in this class passes false and
      // reads all rows.
      statement = connection.prepareStatement(onlyActive ? SQL_CLUSTER_STATE_ACTIVE : SQL_CLUSTER_STATE_ALL);
      resSet = statement.executeQuery();
      
      while (resSet.next()) {
        // only basic information for util view
        OrchestraNodeInfo nodeInfo = new OrchestraNodeInfo(resSet.getString(1), resSet.getLong(2), 0L, resSet.getString(3),
                                                           resSet.getInt(4), resSet.getString(5));
        result.add(nodeInfo);
      }
      // Commits the context's connection after the read, so anything the caller left pending on
      // the same connection is committed too.
      connection.commit();
    } catch (SQLException e) {
      throw new TechnicalException(
          LocalizedStringRepository.get("exception.failed_to_read_cluster_state"),
          e,
          false);
    } finally {
      ResourceHelper.close(resSet);
      ResourceHelper.close(statement);
    }
    
    return result;
  }
  
  /**
   * Looks up the row for one node id and returns null when none exists; if several rows matched,
   * the loop keeps the last one. It issues no commit.
   */
  public static OrchestraNodeInfo loadClusterNodeInfo(String nodeID)
    throws EpiBaseException {
    
    RuntimeContext runtimeContext = RuntimeContext.obtainContext();
    Connection connection = runtimeContext.getContextObject(Connection.class);
    PreparedStatement statement = null;
    ResultSet resSet = null;
    OrchestraNodeInfo result = null;
    
    try {
      statement = connection.prepareStatement(SQL_CLUSTER_STATE);
      statement.setString(1, nodeID);
      resSet = statement.executeQuery();
      
      while (resSet.next()) {
        result = new OrchestraNodeInfo(resSet.getString(1), resSet.getLong(2), 0L, resSet.getString(3),
                                       resSet.getInt(4), resSet.getString(5));
      }
    } catch (SQLException e) {
      throw new TechnicalException(
          LocalizedStringRepository.get("exception.failed_to_read_cluster_state"),
          e,
          false);
    } finally {
      ResourceHelper.close(resSet);
      ResourceHelper.close(statement);
    }
    
    return result;
  }
  
  /**
   * SQLException is passed to the caller unwrapped, and the caller also owns the commit;
   * loadConfiguration runs this before initClusterState so the insert starts from an empty row set
   * for the node.
   */
  public static void deleteClusterEntry(Connection connection, String nodeID)
    throws SQLException {
    
    PreparedStatement stmtDelete = null;
    try {
      stmtDelete = connection.prepareStatement(SQL_DELETE_NODE_ENTRY);
      stmtDelete.setString(1, nodeID);
      stmtDelete.executeUpdate();
    } finally {
      ResourceHelper.close(stmtDelete);
    }
    
  }
  
  /**
   * Stores the basic node state in the runtime state table.
   * @param connection The connection is handled by the component invoking this method
   * @throws SQLException if the state table cannot be accessed or written to
   */
  public static void initClusterState(Connection connection, String nodeID, String nodeIP, int nodePort, String state)
    throws SQLException {
    
    // Parameters are bound in the order node id, IP, port and state.
    PreparedStatement stmtInsert = null;
    
    try {
      stmtInsert = connection.prepareStatement(SQL_INSERT_NODE_ENTRY);
      stmtInsert.setString(1, nodeID);
      stmtInsert.setString(2, nodeIP);
      stmtInsert.setInt(3, nodePort);
      stmtInsert.setString(4, state);
      stmtInsert.executeUpdate();
    } finally {
      ResourceHelper.close(stmtInsert);
    }
    
  }
  
  /**
   * Reads the parameters, then registers this node in its own context, and only after a successful
   * commit starts the ticker and the command server. A missing or non-numeric runtime.node.port or
   * runtime.node.heartbeat makes Integer.parseInt throw before anything is written.
   */
  public void loadConfiguration(ConfigurationElement configurationElement)
    throws Exception {    
    EnvironmentSettingsService masterdataService = ServiceRegistry.
    getServiceInstance("EnvironmentSettingsService", EnvironmentSettingsService.class);
    String paramSwitch = masterdataService.getParameterValue("runtime.clusterswitch");
    String paramTimout = masterdataService.getParameterValue("runtime.cluster.timout");
    // Example: "3000" is raised to 5000, "20000" is kept as 20000, and an empty or absent value
    // keeps 15000.
    if (paramTimout != null && paramTimout.length() > 0) {
      tcpTimeout = Integer.parseInt(paramTimout);
      if (tcpTimeout < 5000) {
        tcpTimeout = 5000;
      }
    }
    nodeID = masterdataService.getParameterValue("runtime.nodeid");
    ipAddr = masterdataService.getParameterValue("runtime.node.ip");
    port = Integer.parseInt(masterdataService.getParameterValue("runtime.node.port"));
    heartBeat = Integer.parseInt(masterdataService.getParameterValue("runtime.node.heartbeat"));
    // The switch flag accepts "on" in any letter case, while load balancing below needs exactly
    // "yes".
    if (paramSwitch != null && paramSwitch.equalsIgnoreCase("on")) {
      wantAutomaticSwitch = true;
    }
    
    EnvironmentSettingsService masterData = ServiceRegistry.
    getServiceInstance("EnvironmentSettingsService", EnvironmentSettingsService.class);
    String loadbalance = masterData.getParameterValue("runtime.loadbalancing");
    if (loadbalance != null && loadbalance.equals("yes")) {
      loadBalancingIsActive = true;
    }
    
    RuntimeContextHandle contextHandle = RuntimeContext.createContext(false);
    try {
      Connection connection = RuntimeContext.obtainContext().getContextObject(Connection.class);
      // The rows are handled in a fixed order: first the old row, if any, is set to STARTUP
      // without requiring it to exist, then it is deleted and a fresh STARTUP row with the current
      // IP and port is inserted and committed before the node list is read.
      updateClusterState(connection, "STARTUP", false, nodeID);
      deleteClusterEntry(connection, nodeID);
      initClusterState(connection, nodeID, ipAddr, port, "STARTUP");
      connection.commit();
      // The list includes this node's own fresh row, so executeNodeCommand can find the local node
      // before the ticker reports anything.
      List<OrchestraNodeInfo> activeNodes = DatabaseClusterService.loadClusterNodeInfo(false);
      for (OrchestraNodeInfo nodeInfo : activeNodes) {
        communicationNodes.put(nodeInfo.getNodeID(), new CommunicationNode(nodeInfo, tcpTimeout));
      }
      contextHandle.commit();
    } catch (Exception e) {
      contextHandle.rollback();
      logger.log(Level.SEVERE, "Failed to register cluster node " + nodeID, e);
      throw e;
    } finally {
      contextHandle.close();
    }
    // The ticker gets the heartbeat in milliseconds, for example 10 seconds becomes 10000.
    aliveTicker = new ClusterAliveTicker(this, nodeID, heartBeat * 1000);
    aliveTicker.start();
    commandServer = new CommandServer(ipAddr, port);
    commandServer.start();
  }
  
  /**
   * Returns without change before the ticker exists or while it has no cluster info. Otherwise it
   * adds unseen nodes with the current timeout and updates known ones in place, so existing
   * CommunicationNode objects are reused.
   */
  private void updateCommunicationNodes() {
    if (aliveTicker == null) {
      return;
    }
    Map<String, OrchestraNodeInfo> activeNodes = aliveTicker.getClusterInfo();
    if (activeNodes == null) {
      return;
    }
    for (OrchestraNodeInfo nodeInfo : activeNodes.values()) {
      if (!communicationNodes.containsKey(nodeInfo.getNodeID())) {
        communicationNodes.put(nodeInfo.getNodeID(), new CommunicationNode(nodeInfo, tcpTimeout));
      } else {
        communicationNodes.get(nodeInfo.getNodeID()).updateNodeInfo(nodeInfo);
      }
    }
  }
  
  /**
   * Stops whichever of the two background parts was created; the state table row is not touched
   * here.
   */
  public void releaseService() {
    if (aliveTicker != null) {
      aliveTicker.stopTicker();
    }
    if (commandServer != null) {
      commandServer.stopServer();
    }
  }
  
  /**
   * Refreshes the node map, optionally takes the GLOBAL/CLUSTER lock for up to 10 seconds, and
   * lets a TransientHandler send the command to all known nodes in a new runtime context. The
   * result map is keyed by node id. The command must be a TransientClusterCommand, because it is
   * cast before use.
   */
  @Override
  public Map<String, Serializable> executeClusterCommand(ClusterCommand command, MasterCallback callback) throws EpiBaseException {
    logger.fine("                               ##> " + command.getClass().getCanonicalName());
    RuntimeContextHandle contextHandle = RuntimeContext.createContext(true);
    Map<String, Serializable> resultMap = null;
    
    updateCommunicationNodes();
    try {
      if (command.needGlobalClusterLock() == true) {
        LockingRequisition lockRequisition = RuntimeContext.obtainContext().getContextObject(LockingRequisition.class);
        lockRequisition.aquireLock("GLOBAL", "CLUSTER", new Duration(10, TimeUnit.SECOND), false, true);
      }
      // The command itself decides whether a node missing from the map raises an error and whether
      // communication is forced.
      TransientHandler handler = new TransientHandler(communicationNodes, ((TransientClusterCommand) command).wantExceptionOnMissingNode() , command.wantForcedCommunication());
      resultMap = handler.process((TransientClusterCommand) command);
      contextHandle.commit();
      return resultMap;
    } catch (EpiBaseException e) {
      // On failure the context, including any lock taken above, is rolled back before the
      // exception is rethrown.
      contextHandle.rollback();
      throw e;
    } finally {
      contextHandle.close();
    }
  }
  
  @Override
  public Serializable executeNodeCommand(String node, ClusterCommand command, MasterCallback callback) throws EpiBaseException {
    logger.fine("                               --> " + command.getClass().getCanonicalName());
    // No node - current one
    if (node == null) {
      node = nodeID;
    }
    updateCommunicationNodes();
    // A node that is not in the refreshed map is rejected as inactive before any network call.
    if (communicationNodes.get(node) == null) {
      throw new TechnicalException("The given node " + node + " is not active", true);
    }
    if (nodeID.equals(node)) {
      // The local node serves the command directly in the caller's thread and context, without a
      // TransientHandler.
      return ((TransientClusterCommand) command).serveMethod();
    }
    TransientHandler handler = new TransientHandler(communicationNodes.get(node) , command.wantForcedCommunication());
    Map<String, Serializable> data = handler.process((TransientClusterCommand) command);
    // The handler result is keyed by node id, so this returns only the target node's answer, or
    // null if it gave none.
    return data.get(node);
  }
  
  @Override
  public Collection<String> getClusterNodes() {
    // Returns the live key view of the concurrent map rather than a copy, so later refreshes show
    // up in it.
    return communicationNodes.keySet();
  }
  
  /**
   * Requires a logged-in principal. It reads all stored rows in its own context, then asks each
   * node for its runtime state, where a null answer or an error is stored as -1, and wraps the
   * nodes into a single cluster instance.
   */
  public List<OrchestraInstance> getServerInfo() throws EpiBaseException {
    if (SecurityContext.getCurrentPrincipal() == null) {
      throw new TechnicalException("Currently not logged in", true);
    }
    RuntimeContextHandle handle = RuntimeContext.createContext(true);
    List<OrchestraNodeInfo> data = null;
    List<OrchestraInstance> instances = new ArrayList<OrchestraInstance>();
    OrchestraInstance instance = null;
    try {
      data = loadClusterNodeInfo(false);
      handle.commit();
    } catch (EpiBaseException e) {
      handle.rollback();
      throw e;
    } finally {
      handle.close();
    }
    ServerStateGetState getStateCommand = new ServerStateGetState();
    for (OrchestraNodeInfo node : data) {
      try {
        Integer state = (Integer) executeNodeCommand(node.getNodeID(), getStateCommand, null);
        node.setRuntimeState(state != null ? state : -1);
      } catch (EpiBaseException e) {
        node.setRuntimeState(-1);
      }
    }
    instance = new OrchestraInstance();
    instance.setOrchestraNodes(data);
    StringBuffer buffer = new StringBuffer();
    buffer.append("Cluster: ");
    for (OrchestraNodeInfo node : data) {
      buffer.append(node.getNodeID());
      buffer.append("/");
    }
    // Example: nodes A and B give "Cluster: A/B/", and deleting the last character leaves
    // "Cluster: A/B"; with no nodes, the trailing space is deleted instead, giving "Cluster:".
    instance.setInstanceName(buffer.deleteCharAt(buffer.length() - 1).toString());
    instance.setCluster(true);
    instances.add(instance);
    
    // masterNode is read once into a local variable so the whole loop compares against the same
    // value.
    String theMaster = masterNode;
    if (theMaster != null) {
      for (OrchestraNodeInfo nodeInfo : instance.getOrchestraNodes()) {
        if (theMaster.equals(nodeInfo.getNodeID())) {
          nodeInfo.setMasterNode(true);
        }
      }
    }
    return instances;
  }

  public OrchestraNodeInfo getServerInfo(String nodeID)
    throws EpiBaseException {

    return null;
  }

  public void onExtendedCommand(String action, Map<String, Object> details, DeploymentManager deploymentManager)
    throws EpiBaseException {
    
    if (!action.equals("CLUSTERSWITCH")) {
      return;
    }
    
  }
  
  /**
   * Sets the peer's row to SHUTDOWNOK or INACTIVE, requiring that the row exists, and publishes
   * two warnings. The second warning goes through publishEventEnforced and only describes whether
   * a switch will follow; the switch itself is started by the caller.
   */
  private void informInvalidNodeDetected(String sourceNode, boolean isNodeShutdown) throws EpiBaseException {
    EventClient eventClient = ServiceRegistry.getServiceInstance("EventEngine", EventService.class).getEventClient();
    Connection connection = RuntimeContext.obtainContext().getContextObject(Connection.class);
    updateClusterState(connection, isNodeShutdown ? "SHUTDOWNOK" : "INACTIVE" , true, sourceNode);
    eventClient.publishEvent(
        new SystemEvent(EventType.WARNING,
        EventSource.UNDEFINED,
        EventAction.UNDEFINED,
        "Setting cluster node " + sourceNode + " to " + (isNodeShutdown ? "shutdown" : "inactive"),
        null,
        null)
        );
    String message;
    if (wantAutomaticSwitch == true) {
      message = "Performing automatic cluster switch.";
    } else {
      message = "Automatic cluster switch ist disabled.";
    }
    eventClient.publishEventEnforced(
        new SystemEvent(EventType.WARNING,
        EventSource.UNDEFINED,
        EventAction.UNDEFINED,
        "Detected inactive cluster node: " + sourceNode + ". " + message,
        null,
        null)
        );
  }
  
  /**
   * Asks the ServerStateManager to process CLUSTERSWITCH with the failed node under
   * CLUSTER.TARGET.NODE, in its own runtime context. The success event is published only after the
   * commit. On failure it rolls back, logs, publishes an error event and throws a wrapped
   * TechnicalException.
   */
  private void executeClusterSwitch(String sourceNode) throws TechnicalException {
    EventClient eventClient = ServiceRegistry.getServiceInstance("EventEngine", EventService.class).getEventClient();
    ServerStateManager state = ServiceRegistry.getServiceInstance("ServerStateManager", ServerStateManager.class);
    DeploymentManager deployment = new DeploymentManager();
    Map<String, Object> details = new HashMap<String, Object>();
    
    RuntimeContextHandle contextHandle = RuntimeContext.createContext(false);
    try {
      details.put("CLUSTER.TARGET.NODE", sourceNode);
      state.process("CLUSTERSWITCH", details, deployment);
      contextHandle.commit();
      eventClient.publishEventEnforced(
          new SystemEvent(EventType.WARNING,
          EventSource.PROCESS_ENGINE,
          EventAction.UNDEFINED,
          "Clusterswitch from " + sourceNode + " to " + BaseNodeData.getNodeId() + " succeeded",
          null,
          null)
          );
      
    } catch (Exception e) {
      contextHandle.rollback();
      String errmsg = "cluster switch from " + sourceNode + " to " + BaseNodeData.getNodeId() + " failed";
      logger.log(Level.SEVERE, errmsg, e);
      eventClient.publishEventEnforced(
          new SystemEvent(EventType.ERROR,
          EventSource.PROCESS_ENGINE,
          EventAction.UNDEFINED,
          errmsg,
          null,
          null)
          );
      throw new TechnicalException("Clusterswitch failed", e, true);
    } finally {
      contextHandle.close();
    }
  }
  
  /**
   * If a switch on local node was detected and automatic switching is enabled,
   * the orchestra will be re-initialized.
   */
  public void clusterSwitchOnLocalNodeDetected() {
    // Does nothing unless automatic switching is on. Errors are logged and published as events but
    // not passed on to the caller.
    if (wantAutomaticSwitch == false) {
      return;
    }
    EventClient eventClient = ServiceRegistry.getServiceInstance("EventEngine", EventService.class).getEventClient();
    ServerStateManager state = ServiceRegistry.getServiceInstance("ServerStateManager", ServerStateManager.class);
    DeploymentManager deployment = new DeploymentManager();
    Map<String, Object> details = new HashMap<String, Object>();
    RuntimeContextHandle contextHandle = RuntimeContext.createContext(false);
    try {
      state.process("CLUSTER_SWITCH_ON_LOCAL_OCCURED", details, deployment);
      contextHandle.commit();
      eventClient.publishEventEnforced(
          new SystemEvent(EventType.WARNING,
          EventSource.PROCESS_ENGINE,
          EventAction.UNDEFINED,
          "Clusterswitch on local node detected. Re-Initialize orchestra",
          null,
          null)
          );
    } catch (Exception e) {
      contextHandle.rollback();
      logger.log(Level.SEVERE, "Error during cluster switch on local node", e);
      eventClient.publishEventEnforced(
          new SystemEvent(EventType.ERROR,
          EventSource.PROCESS_ENGINE,
          EventAction.UNDEFINED,
          "Cluster switch on local node detected. Error occured " + e.getMessage(),
          null,
          null)
          );
      return;
    } finally {
      contextHandle.close();
    }
  }
  
  /**
   * The state check makes repeated reports harmless: after the first report the row holds INACTIVE
   * or SHUTDOWNOK and no longer matches, so the takeover runs only once per stored state. Example:
   * isNodeShutdown true with a stored SHUTDOWN row leads to SHUTDOWNOK and, with switching on, a
   * cluster switch.
   */
  public void inactiveClusterNodeDetected(String sourceNode, boolean isNodeShutdown) throws EpiBaseException {
    // Only a node still stored in the state the ticker saw (SHUTDOWN, or ACTIVE for a stopped
    // tick) is reported as invalid and, with automatic switching on, taken over by this node.
    OrchestraNodeInfo nodeInfo = loadClusterNodeInfo(sourceNode);
    if (nodeInfo != null && nodeInfo.getState().equals(isNodeShutdown ? "SHUTDOWN" : "ACTIVE")) {
      informInvalidNodeDetected(sourceNode, isNodeShutdown);
      if (wantAutomaticSwitch == true) {
        executeClusterSwitch(sourceNode);
      }
    }
  }
  
  
  /**
   * Answers a peer's master inquiry. It gives null when this node is not running, when it knows no
   * master, or when the peer names a different master, and gives its own master when the peer
   * names none. Only a matching answer records the time, which lets checkAndVoteForMaster skip its
   * round for 30 seconds.
   */
  public String checkMasterNode(String otherMaster) {
    ServerLifecycle serverState = ServiceRegistry.getServiceInstance("ServerLifecycle", ServerLifecycle.class);
    int state = serverState.getServerState(BaseNodeData.getNodeId());
    // only a running node answers
    if (state != ServerLifecycle.STATE_RUNNING) {
      return null;
    }
    if (otherMaster == null) {
      return masterNode;
    }
    if (masterNode == null) {
      return null;
    } 
    if (!otherMaster.equals(masterNode)) {
      return null;
    }
    lastClusterCheck = System.currentTimeMillis();
    return masterNode;
  }

  /**
   * Time in milliseconds of the last confirmed agreement on the master; 0 forces the next check to
   * run.
   */
  private long lastClusterCheck = 0;
  
  /**
   * If no master node is set at the moment - the current instance will try the initiate 
   * the voting. (Synchronous)
   * @throws EpiBaseException
   */
  public void checkAndVoteForMaster() throws EpiBaseException {
    if (masterNode != null && System.currentTimeMillis() < lastClusterCheck + 30000) {
      return;
    }
    ServerLifecycle serverState = ServiceRegistry.getServiceInstance("ServerLifecycle", ServerLifecycle.class);
    int state = serverState.getServerState(BaseNodeData.getNodeId());
    if (state != ServerLifecycle.STATE_RUNNING) {
      return;
    }
    LockingRequisition lockRequisition = RuntimeContext.obtainContext().getContextObject(LockingRequisition.class);
    lockRequisition.aquireLock("GLOBAL", "CLUSTER", new Duration(10, TimeUnit.SECOND), true, true);
    
    ClusterService clusterService = ServiceRegistry.getServiceInstance("ClusterService", ClusterService.class);
    CheckClusterMaster inquiryCommand = new CheckClusterMaster(masterNode);
    boolean needMasterVote = false;
    String activeMaster = masterNode;
    try {
    	Map<String, Serializable> nodeData = clusterService.executeClusterCommand(inquiryCommand, null);
    	// This node's own answer is skipped. A null answer from another node, or two different
    	// answers, forces a vote; otherwise the first answer becomes the candidate master.
    	for (String currentNode : nodeData.keySet()) {
        String infoName = (String) nodeData.get(currentNode);
        if (currentNode.equals(BaseNodeData.getNodeId())) {
          continue;
        }
        // Requirement: check current node master node information
        if (infoName == null) {
          needMasterVote = true;
          break;
        }
        if (activeMaster == null) {
          activeMaster = infoName;
          continue;
        }
        if (!activeMaster.equals(infoName)) {
          needMasterVote = true;
          activeMaster = null;
          break;
        }
      }
    	// The candidate must itself be among the answering nodes, otherwise a vote is needed.
    	if (activeMaster != null && !nodeData.containsKey(activeMaster)) {
    	  needMasterVote = true;
    	}
    } catch (EpiBaseException e) {
      needMasterVote = true;
    }
    // Example: node C with no master gets answers A:"A" and B:"A", so A is adopted without a vote;
    // if B had answered null, C would instead vote.
    if (masterNode == null && needMasterVote == false && activeMaster != null) {
      masterNode = activeMaster;
    }
    // A vote proposes this node as master to all nodes; if it fails, the master is cleared and
    // lastClusterCheck is reset so the next call votes again.
    if (needMasterVote || masterNode == null) {
      // Requirement: send node information. Voting start
      SetMasterNode setMasterCommand = new SetMasterNode(BaseNodeData.getNodeId());
      try {
        clusterService.executeClusterCommand(setMasterCommand, null);
      } catch (EpiBaseException e) {
        masterNode = null;
        lastClusterCheck = 0;
      }
    }
  }
  
  @Override
  public void setMasterNode(String masterNode) {
    this.masterNode = masterNode;
  }

  /**
   * Detects if current node is master or not.
   */
  public boolean isMasterNode() {
    if (masterNode == null) {
      return false;
    }
    return masterNode.equals(BaseNodeData.getNodeId());
  }
  
  /**
   * @return -1 if no master is known, 0 if this node is master, 1 otherwise
   */
  public int getNodeState() {
    if (masterNode == null) {
      return -1;
    }
    if (masterNode.equals(BaseNodeData.getNodeId())) {
      return 0;
    }
    return 1;
  }
  
  public boolean isClusterModeActive() {
    return true;
  }
  
  public boolean isLoadBalancingActive() {
    return loadBalancingIsActive;
  }
  
  /**
   * Used by getNodeInfo to flag each listed node; it returns false while no master is known.
   */
  private boolean isMasterNode(String node) {
    if (masterNode == null) {
      return false;
    }
    return masterNode.equals(node);
  }
  
  /**
   * Builds a readable diagnostic text after refreshing the node map, with the master and this
   * node's role followed by one block per known node.
   */
  public String getNodeInfo() {
    updateCommunicationNodes();
    StringBuffer buffer = new StringBuffer();
    buffer.append("\nOverview over node state");
    buffer.append("\nMasternode:" + masterNode);
    buffer.append("\nNodestate:" + getNodeState());
    for ( Map.Entry<String, CommunicationNode> entry : communicationNodes.entrySet() ) {
      CommunicationNode node = entry.getValue();
      buffer.append("\nNodeID:       " + node.getNodeId());
      buffer.append("\n=======================================");
      buffer.append("\n   TcpTimout:    " + node.getTcpTimeout());
      buffer.append("\n   IP:           " + node.getNodeInfo().getIp());
      buffer.append("\n   NodeID2:      " + node.getNodeInfo().getNodeID());
      buffer.append("\n   Port:         " + node.getNodeInfo().getPort());
      buffer.append("\n   RepeatCount:  " + node.getNodeInfo().getRepeatCount());
      buffer.append("\n   RuntimeState: " + node.getNodeInfo().getRuntimeState());
      buffer.append("\n   Tick:         " + node.getNodeInfo().getTick());
      buffer.append("\n   State:        " + node.getNodeInfo().getState());
      buffer.append("\n   Master:       " + isMasterNode(node.getNodeId()));
      buffer.append("\n");
    }
    return buffer.toString();
  }

  /**
   * Scenarios whose install committed. Entries are changed only in transaction close callbacks,
   * and startup copies them into activatedScenarios.
   */
  private Set<String> installedScenarios = Collections.newSetFromMap(new ConcurrentHashMapEmptyKey<String, Boolean>());
  /**
   * Registers a callback on the current runtime context; the scenario is added only if that
   * transaction ends committed, and a rollback leaves the set unchanged.
   */
  public void install(final String scenario, DeploymentManager deploymentManager) throws EpiBaseException {
    RuntimeContext.obtainContext().registerMember(new TransactionAdapter() {
      @Override
      public void close() {
        if (super.getProtocollState() == TransactionAdapter.STATE_COMMITTED) {
          synchronized (installedScenarios) {
            installedScenarios.add(scenario);
          }
        }
      }
    });
  }
  
  /**
   * Mirrors install: the scenario is removed only after a committed transaction.
   */
  public void unInstall(final String scenario, DeploymentManager deploymentManager) throws EpiBaseException {
    RuntimeContext.obtainContext().registerMember(new TransactionAdapter() {
      @Override
      public void close() {
        if (super.getProtocollState() == TransactionAdapter.STATE_COMMITTED) {
          synchronized (installedScenarios) {
            installedScenarios.remove(scenario);
          }
        }
      }
    });
  }

  /**
   * An install still open in an uncommitted transaction is not yet visible here.
   */
  public boolean isScenarioInstalled(String scenarioIdentifier) {
    synchronized (installedScenarios) {
      return installedScenarios.contains(scenarioIdentifier);
    }
  }
  
  /**
   * Scenarios marked active, filled by startup's copy of the installed scenarios and by
   * activateScenario after commit.
   */
  private Set<String> activatedScenarios = Collections.newSetFromMap(new ConcurrentHashMapEmptyKey<String, Boolean>());
  
  /**
   * Adds the scenario only when the current transaction commits.
   */
  public void activateScenario(final String scenario, DeploymentManager deploymentManager) throws EpiBaseException {
    RuntimeContext.obtainContext().registerMember(new TransactionAdapter() {
      @Override
      public void close() {
        if (super.getProtocollState() == TransactionAdapter.STATE_COMMITTED) {
          synchronized (activatedScenarios) {
            activatedScenarios.add(scenario);
          }
        }
      }
    });
  }
  
  /**
   * Removes the scenario only when the current transaction commits.
   */
  public void deActivateScenario(final String scenario, DeploymentManager deploymentManager) throws EpiBaseException {
    RuntimeContext.obtainContext().registerMember(new TransactionAdapter() {
      @Override
      public void close() {
        if (super.getProtocollState() == TransactionAdapter.STATE_COMMITTED) {
          synchronized (activatedScenarios) {
            activatedScenarios.remove(scenario);
          }
        }
      }
    });
  }
  
  public boolean isScenarioActivated(String scenarioIdentifier) {
    synchronized (activatedScenarios) {
      return activatedScenarios.contains(scenarioIdentifier);
    }
  }

  /**
   * Returns null while no master is known.
   */
  public String getMasterNode() {
    return masterNode;
  }
  
}
