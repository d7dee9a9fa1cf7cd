/*
 * The cluster-wide AdapterMonitoring implementation. Each operation checks a permission, wraps the
 * request in one of the command classes and hands it to the registered ClusterService. It goes
 * either to the whole cluster (executeClusterCommand) or to a named node (executeNodeCommand). The
 * node-local work is done by an AdapterMonitoringImpl created in loadConfiguration and returned by
 * getLocalService. That is why loadConfiguration must run before local calls are made.
 * getAdapterInfo merges the answers from all nodes and fills gaps with the local monitor or with
 * placeholder entries built from the persisted scenario.
 */
package emds.epi.impl.communicationengine.cluster;

import emds.epi.decl.basedata.ScenarioIdentifier;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.Channel;
import emds.epi.decl.modell.OrchestraModel;
import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.server.baseservices.ConfigurationElement;
import emds.epi.decl.server.baseservices.PersistenceService;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.cluster.ClusterService;
import emds.epi.decl.server.cluster.LocalClusterService;
import emds.epi.decl.server.communicationengine.AdapterMonitoring;
import emds.epi.decl.server.communicationengine.data.AdapterInfo;
import emds.epi.decl.server.communicationengine.data.AdapterState;
import emds.epi.decl.server.security.SecurityContext;
import emds.epi.impl.baseservice.BaseNodeData;
import emds.epi.impl.communicationengine.AdapterMonitoringImpl;
import emds.epi.impl.context.RuntimeContext;
import emds.epi.impl.context.RuntimeContextHandle;
import emds.epi.impl.modell.OrchestraModelImpl;
import emds.webservice.factory.ExportServiceMethod;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AdapterMonitoringCluster implements AdapterMonitoring, LocalClusterService<AdapterMonitoring>
{
  /**
   * Stays null until loadConfiguration runs; getLocalService returns this field.
   */
  private AdapterMonitoring localMonitor = null;

  public void deActivateChannels(ScenarioIdentifier scenarioID, boolean inbound, boolean outbound) throws EpiBaseException
  {
    // The permission check runs before any command is built or sent.
    SecurityContext.checkUserPermission("AdapterMonitor");
   
    ClusterService clusterService = ServiceRegistry.getServiceInstance("ClusterService", ClusterService.class);
    AdapterCommandAllStartStop infoCommand = new AdapterCommandAllStartStop(scenarioID, AdapterCommandAllStartStop.ADAPTER_DEACTIVATE, inbound, outbound);

    // The per-node result map of the cluster call is ignored.
    clusterService.executeClusterCommand(infoCommand, null);
  }

  @ExportServiceMethod(parameterNames = "scenarioID,inbound,outbound")
  public void activateChannels(ScenarioIdentifier scenarioID, boolean inbound, boolean outbound) throws EpiBaseException
  {
    SecurityContext.checkUserPermission("AdapterMonitor");
   
    ClusterService clusterService = ServiceRegistry.getServiceInstance("ClusterService", ClusterService.class);
    AdapterCommandAllStartStop infoCommand = new AdapterCommandAllStartStop(scenarioID, AdapterCommandAllStartStop.ADAPTER_ACTIVATE, inbound, outbound);

    clusterService.executeClusterCommand(infoCommand, null);
  }

  /**
   * Builds one placeholder AdapterInfo for each channel of the persisted scenario, marked with
   * nodeID and defaultMode. It runs in its own runtime context, which is committed after all
   * channels have loaded, rolled back on EpiBaseException and closed in every case.
   */
  private List<AdapterInfo> fillWithDefault(String scenarioID, String nodeID, int defaultMode) throws EpiBaseException
  {
    RuntimeContextHandle contextHandler = RuntimeContext.createContext(false);
    List<AdapterInfo> result = new ArrayList<AdapterInfo>();
    try
    {
      PersistenceService persistenceService = ServiceRegistry.getServiceInstance("PersistenceService", PersistenceService.class);
      ProcessScenarioReader scenarioReader;
   
      scenarioReader = persistenceService.getProcessScenarioReader(scenarioID);
  
      OrchestraModel model = OrchestraModelImpl.getInstance(); 
  
      List<Reference<Channel>> channels = scenarioReader.getElements(Channel.class);
      String scenarioName = scenarioReader.getName();
      for (Reference<Channel> channelRef : channels)
      {
        Channel channel = scenarioReader.load(channelRef);
        // The ingoing flag comes from the model's channel type, looked up by the channel's type
        // name.
        AdapterInfo adapterInfo = new AdapterInfo(nodeID, BaseNodeData.createScenarioIdentifier(scenarioID), scenarioName, channelRef.getQualifiedName().toString(), channel.getName(), channel.getDescription(), 
                                                  channel.getChannelTypeName(), defaultMode, "Clusternode is not availabe", model.lookupChannelType(channel.getChannelTypeName()).isIngoingChannel());
        result.add(adapterInfo);
      }
      contextHandler.commit();
    }
    catch(EpiBaseException e)
    {
      contextHandler.rollback();
      throw e;
    }
    finally
    {
      contextHandler.close();
    }
    return result;
  }

  public List<AdapterInfo> getAdapterInfo(ScenarioIdentifier scenarioID) throws EpiBaseException
  {
    SecurityContext.checkUserPermission("AdapterMonitor");
   
    ClusterService clusterService = ServiceRegistry.getServiceInstance("ClusterService", ClusterService.class);
    AdapterCommandInfo infoCommand = new AdapterCommandInfo(scenarioID);

    List<AdapterInfo> result = new ArrayList<AdapterInfo>();
    // Starts as an empty map so that later lookups still work if the cluster call throws.
    Map<String,Serializable> resultMap = new HashMap<String,Serializable>();
    try
    {
      // If this call fails, resultMap stays empty and every node is handled by the fallbacks
      // below.
      resultMap = clusterService.executeClusterCommand(infoCommand, null);
    }
    catch(EpiBaseException e)
    {
      
    }
    
    // The loop runs over getClusterNodes(), not the map keys, so nodes that did not answer still
    // contribute entries. Results are appended in the order of that list.
    for(String nodeId : clusterService.getClusterNodes())
    {
      Object data = resultMap.get(nodeId);
      
      List<AdapterInfo> nodeDetail = null;
      // Only a List counts as an answer. A missing key gives null and takes a fallback.
      if (data instanceof List)
      {
        nodeDetail = (List<AdapterInfo>) data;
      }
      else if(nodeId.equals(BaseNodeData.getNodeId()))
      {
        // For this node, the information is read directly from the local monitor instead of from
        // the cluster answer.
        nodeDetail = localMonitor.getAdapterInfo(scenarioID);
      }
      else
      {
        String info = clusterService.getNodeState(nodeId);
        // For example, state "SHUTDOWN" or "SHUTDOWNOK" gives placeholders with mode 0, while null
        // or any other state gives mode -1.
        if ((info != null) && (info.equals("SHUTDOWNOK") || info.equals("SHUTDOWN")))
        {
          nodeDetail = fillWithDefault(scenarioID.getScenario(), nodeId, 0);
        }
        else
        {
          nodeDetail = fillWithDefault(scenarioID.getScenario(), nodeId, -1);
        }
      }

      if (nodeDetail != null)
      {
        result.addAll(nodeDetail);
      }
    }

    return result;
  }

  public AdapterState getAdapterState(String clusterNode, ScenarioIdentifier scenarioID, String reference) throws EpiBaseException
  {
    SecurityContext.checkUserPermission("AdapterMonitor");
   
    ClusterService clusterService = ServiceRegistry.getServiceInstance("ClusterService", ClusterService.class);
    AdapterCommandGetState command = new AdapterCommandGetState(scenarioID, reference);

    // clusterNode chooses the target node, and the node's serialized answer is cast back to
    // AdapterState.
    return (AdapterState)clusterService.executeNodeCommand(clusterNode, command, null);
  }

  public void stopAdapter(String clusterNode, ScenarioIdentifier scenarioID, String reference) throws EpiBaseException
  {
    // Stopping requires "Adapter.Deactivate", starting "Adapter.Activate", resetting
    // "AdapterManagement" and reading "AdapterMonitor".
    SecurityContext.checkUserPermission("Adapter.Deactivate");
   
    ClusterService clusterService = ServiceRegistry.getServiceInstance("ClusterService", ClusterService.class);
    AdapterCommandGetStartStop command = new AdapterCommandGetStartStop(scenarioID, reference, AdapterCommandGetStartStop.ADAPTER_STOP);

    clusterService.executeNodeCommand(clusterNode, command, null);
  }

  public void startAdapter(String clusterNode, ScenarioIdentifier scenarioID, String reference) throws EpiBaseException
  {
    SecurityContext.checkUserPermission("Adapter.Activate");
   
    ClusterService clusterService = ServiceRegistry.getServiceInstance("ClusterService", ClusterService.class);
    AdapterCommandGetStartStop command = new AdapterCommandGetStartStop(scenarioID, reference, AdapterCommandGetStartStop.ADAPTER_START);

    clusterService.executeNodeCommand(clusterNode, command, null);
  }

  public void resetAdapterState(String clusterNode, ScenarioIdentifier scenarioID, String reference) throws EpiBaseException
  {
    SecurityContext.checkUserPermission("AdapterManagement");

    ClusterService clusterService = ServiceRegistry.getServiceInstance("ClusterService", ClusterService.class);
    AdapterCommandGetStartStop command = new AdapterCommandGetStartStop(scenarioID, reference, AdapterCommandGetStartStop.ADAPTER_RESET);

    clusterService.executeNodeCommand(clusterNode, command, null);
  }

  /**
   * Nothing is held that needs releasing.
   */
  public void releaseService()
  {    
  }

  public void loadConfiguration(ConfigurationElement configurationElement) throws Exception
  {
    // Each call creates a new AdapterMonitoringImpl, replacing the previous one, and passes it the
    // same configuration.
    this.localMonitor = new AdapterMonitoringImpl();
    this.localMonitor.loadConfiguration(configurationElement);
  }

  public AdapterMonitoring getLocalService()
  {
    return this.localMonitor;
  }

}
