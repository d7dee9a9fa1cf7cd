/*
 * Runs a background thread that keeps cluster liveness data. On each round it advances this node's
 * tick counters in the database, reads every node's stored state and tick, and keeps a map from
 * node id to OrchestraNodeInfo that getClusterInfo hands out as a copy. aliveTick and
 * checkClusterState run in one RuntimeContext that is committed or rolled back as a unit. Master
 * voting then runs in its own context, and the thread sleeps heartBeat milliseconds. A remote node
 * whose tick stops changing for five rounds is reported inactive to DatabaseClusterService.
 * stopTicker clears the loop flag and interrupts the sleep.
 */
package emds.epi.impl.cluster;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.baseservices.EnvironmentSettingsService;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.security.SecurityContext;
import emds.epi.decl.server.state.ServerLifecycle;
import emds.epi.decl.server.state.data.OrchestraNodeInfo;
import emds.epi.impl.baseservice.BaseNodeData;
import emds.epi.impl.context.RuntimeContext;
import emds.epi.impl.context.RuntimeContextHandle;
import emds.epi.impl.util.ResourceHelper;
import emds.util.LocalizedStringRepository;
import emds.util.LogHelper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The clusterTicker maintains alive check info for the cluster.
 * 
 */
public class ClusterAliveTicker extends Thread
{
   /** List of heartbeat elements that need to be updated */
   private List<ClusterHeartBeat> heartBeatList = new ArrayList<ClusterHeartBeat>();

   /**
    * Key under which the local entry is stored in tickCount; fillupLocalNode takes that entry's
    * own id from the runtime.nodeid setting instead.
    */
   private String nodeID;

   /** Time in ms between to ticks */
   private long heartBeat;

   /** Flag indicating that the thread is still running */
   private boolean running = true;

   /** Map used to register the old ticks */
   private Map<String, OrchestraNodeInfo> tickCount = new HashMap<String, OrchestraNodeInfo>();

   /** Pointer to the clustersevice */
   private DatabaseClusterService clusterService;

   /**
    * Create an instance of the ticker with the given interval
    * @param clusterService pointer to the cluster service
    * @param nodeID the local node id
    * @param heartBeat Time in ms between to ticks
    * @throws EpiBaseException errors
    */
   public ClusterAliveTicker(final DatabaseClusterService clusterService, final String nodeID, final long heartBeat)
         throws EpiBaseException
   {
      super();

      this.clusterService = clusterService;
      this.heartBeat = heartBeat;
      this.nodeID = nodeID;
      // One NodeHeartBeat is the only ClusterHeartBeat registered; aliveTick runs the entries in
      // list order.
      heartBeatList.add(new NodeHeartBeat());
      // Seeds tickCount with the local node, so getClusterInfo returns an entry before the first
      // round has run.
      fillupLocalNode();
   }

   /**
    * Stop the ticker thread
    */
   public void stopTicker()
   {
      running = false;
      // The interrupt ends a pending sleep, so the loop sees running as false without waiting a
      // full heartBeat.
      this.interrupt();
   }

   public Map<String, OrchestraNodeInfo> getClusterInfo()
   {
      synchronized (tickCount)
      {
         // Returns a new map, so checkClusterState can add entries without holding the lock. The
         // OrchestraNodeInfo values are the same objects as in the live map, not copies.
         return new HashMap<String, OrchestraNodeInfo>(tickCount);
      }
   }

   /**
    * {@inheritDoc}
    */
   public void run()
   {
      SecurityContext.assignAndImpersonateServer();

      setName(this.getClass().getCanonicalName());

      while (running)
      {
         // Each round gets a fresh context, so the tick update and the state check commit or roll
         // back together, and close always runs.
         RuntimeContextHandle contextHandle = RuntimeContext.createContext(false);
         try
         {
            aliveTick();

            checkClusterState();
            contextHandle.commit();
         }

         catch (Exception e)
         {
            // Errors are logged and the loop keeps going; only stopTicker ends the thread.
            LogHelper.logError("Cluster: AliveTicker-Error: ", e);
            contextHandle.rollback();
         }

         finally
         {

            contextHandle.close();
         }

         // check cluster master voting

         checkClusterMaster();

         try
         {
            // An interrupt only cuts the sleep short; the running flag decides whether another
            // round starts.
            Thread.sleep(heartBeat);
         }
         catch (InterruptedException e)
         {
            // ignore this one....
         }
      }
   }

   private void checkClusterMaster()
   {
      // Voting runs in its own context after the heartbeat context is closed, so it still happens
      // in a round whose heartbeat failed.
      RuntimeContextHandle handle = RuntimeContext.createContext(false);
      try
      {
         clusterService.checkAndVoteForMaster();
         handle.commit();
      }
      catch (Exception ex)
      {
         LogHelper.logError("Cluster: MasterVoting-Error: ", ex);
         handle.rollback();
      }
      finally
      {
         handle.close();
      }

   }

   /**
    * Perform one heart-beat tick
    * @throws EpiBaseException
    */
   public void aliveTick() throws EpiBaseException
   {
      // Uses the connection of the caller's current context; in run, that is the context created
      // for the round.
      Connection connection = RuntimeContext.obtainContext().getContextObject(Connection.class);

      PreparedStatement stmtInsert = null;
      try
      {
         for (ClusterHeartBeat heartBeat : heartBeatList)
         {
            heartBeat.executeTick(connection, nodeID);
         }
         // Commits on the connection directly after all ticks, before run commits the context
         // handle.
         connection.commit();
      }
      catch (SQLException e)
      {
         // Only SQLException is wrapped here; other EpiBaseExceptions pass through unchanged.
         throw new TechnicalException(
               LocalizedStringRepository.get("exception.failed_to_initialize_cluster_state"), e,
               false);
      }
      finally
      {
         ResourceHelper.close(stmtInsert);
      }
   }

   public void setLocalNodeToActiveTick() throws EpiBaseException
   {
      Connection connection = RuntimeContext.obtainContext().getContextObject(Connection.class);

      // Writes ACTIVE for this node through the cluster service, using the current context's
      // connection.
      clusterService.updateClusterStateSecure(connection, "ACTIVE", true, nodeID);

   }

   private void fillupLocalNode()
   {
      EnvironmentSettingsService masterdataService = ServiceRegistry
            .getServiceInstance("EnvironmentSettingsService", EnvironmentSettingsService.class);

      // The port is parsed with Integer.parseInt, so a non-numeric runtime.node.port throws
      // NumberFormatException. Both counters start at 0 and the state at ACTIVE.
      OrchestraNodeInfo localNode = new OrchestraNodeInfo(
            masterdataService.getParameterValue("runtime.nodeid"), 0L, 0L, masterdataService
                  .getParameterValue("runtime.node.ip"), Integer
                  .parseInt(masterdataService.getParameterValue("runtime.node.port")),
            "ACTIVE");
      synchronized (tickCount)
      {
         tickCount.put(nodeID, localNode);
      }

   }

   /**
    * Check the actual state of all cluster nodes.
    * @throws EpiBaseException Fehler während der Abfrage.
    */
   public void checkClusterState() throws EpiBaseException
   {
      // Works on a copy that starts from the previous round's entries, so nodes missing from the
      // database keep their last info.
      Map<String, OrchestraNodeInfo> clusterStateCopy = getClusterInfo();
      try
      {
         List<OrchestraNodeInfo> nodeStates = DatabaseClusterService.loadClusterNodeInfo(false);

         for (OrchestraNodeInfo currentNode : nodeStates)
         {
            // first check if the node is the master node

            String masterNode = clusterService.getMasterNode();
            // Each node is compared with clusterService.getMasterNode() to flag the master.
            if (currentNode.getNodeID().equals(masterNode))
            {
               currentNode.setMasterNode(true);
            }

            // check if this is the local node
            if (currentNode.getNodeID().equals(BaseNodeData.getNodeId()))
            {
               // check if local node is in state INACTIVE.

               if (currentNode.getState().equals("INACTIVE"))
               {
                  // The database marks this node INACTIVE, so the service is notified before the
                  // state is rewritten below.
                  clusterService.clusterSwitchOnLocalNodeDetected();
               }

               ServerLifecycle serverState = ServiceRegistry
                     .getServiceInstance("ServerLifecycle", ServerLifecycle.class);
               int state = serverState.getServerState(BaseNodeData.getNodeId());
               if (state == ServerLifecycle.STATE_RUNNING)
               {
                  // Only a running server rewrites its own state to ACTIVE.
                  setLocalNodeToActiveTick();
               }

               clusterStateCopy.put(currentNode.getNodeID(), currentNode);
               continue;
            }

            // not local node
            ServerLifecycle serverState = ServiceRegistry
                  .getServiceInstance("ServerLifecycle", ServerLifecycle.class);
            // The state checked here is the local server's, so remote nodes are evaluated only
            // while this server runs; otherwise their previous entries stay as they were.
            int state = serverState.getServerState(BaseNodeData.getNodeId());
            if (state == ServerLifecycle.STATE_RUNNING)
            {
               // INACTIVE and SHUTDOWNOK nodes are recorded as read, without any tick comparison.
               if (currentNode.getState().equals("INACTIVE")
                     || currentNode.getState().equals("SHUTDOWNOK"))
               {

                  clusterStateCopy.put(currentNode.getNodeID(), currentNode);
                  continue;
               }

               if (currentNode.getState().equals("SHUTDOWN"))
               {
                  // A SHUTDOWN node is reported with true and stored as SHUTDOWNOK in the map
                  // only; the database state is not changed here.
                  clusterService.inactiveClusterNodeDetected(currentNode.getNodeID(), true);
                  currentNode.setState("SHUTDOWNOK");
                  clusterStateCopy.put(currentNode.getNodeID(), currentNode);
                  continue;
               }

               // For a node seen before, the tick is compared with last round's value to detect a
               // stalled heartbeat.
               if (clusterStateCopy.containsKey(currentNode.getNodeID()))
               {
                  OrchestraNodeInfo nodeInfo = clusterStateCopy.get(currentNode.getNodeID());
                  nodeInfo.setState("ACTIVE");
                  nodeInfo.setIp(currentNode.getIp());
                  nodeInfo.setPort(currentNode.getPort());

                  if (currentNode.getTick() != nodeInfo.getTick())
                  {
                     nodeInfo.setTick(currentNode.getTick());
                     nodeInfo.setRepeatCount(0L);
                  }
                  else
                  {
                     // Example: with a last tick of 10 and reads of 10 in five straight rounds,
                     // the count goes 1 to 5, and at 5 (above 4) the node is reported inactive.
                     // Because the state is reset to ACTIVE each round and the count keeps rising,
                     // the report repeats every round until the tick moves.
                     nodeInfo.incRepeatCount();
                     if (nodeInfo.getRepeatCount() > 4L)
                     {
                        clusterService.inactiveClusterNodeDetected(nodeInfo.getNodeID(), false);
                        nodeInfo.setState("INACTIVE");
                     }
                  }
               }
               else
               {
                  // On first sighting the database entry is stored and becomes the baseline for
                  // the next round.
                  clusterStateCopy.put(currentNode.getNodeID(), currentNode);
               }
            }
         }

         synchronized (tickCount)
         {
            // The copy replaces the live map in a single assignment.
            tickCount = clusterStateCopy;
         }
      }
      catch (EpiBaseException e)
      {
         // On failure the local entry is put back into the existing map before rethrowing; the map
         // is not replaced.
         fillupLocalNode();
         throw e;
      }

   }
}
