package emds.epi.impl.communicationengine.cluster;

import emds.epi.decl.basedata.ScenarioIdentifier;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.cluster.BaseCommand;
import emds.epi.decl.server.cluster.LocalClusterService;
import emds.epi.decl.server.communicationengine.AdapterMonitoring;
import emds.epi.decl.server.communicationengine.data.AdapterState;

/**
 * A command that reads the state of one adapter, named by scenario and reference, from the local
 * service of the node that serves it. AdapterMonitoringCluster.getAdapterState sends it to a
 * chosen node with executeNodeCommand and casts the returned value back to AdapterState. Unlike
 * its siblings, it extends BaseCommand rather than TransientClusterCommand.
 */
public class AdapterCommandGetState extends BaseCommand<AdapterState>
{
  private static final long serialVersionUID = 1L;
  private ScenarioIdentifier scenarioID;
  private String reference;
  
  final static String LOCAL_NODE = null;
  
  public AdapterCommandGetState(ScenarioIdentifier scenarioID, String reference)
  {
    this.scenarioID = scenarioID;
    this.reference = reference;
  }


  public AdapterState serveMethod() throws EpiBaseException
  {
    LocalClusterService<AdapterMonitoring> adapterMonitor = (LocalClusterService<AdapterMonitoring>) ServiceRegistry.getServiceInstance("AdapterMonitoring", LocalClusterService.class);
   
    // Passes null as clusterNode, so the state is read from the local service of the serving node.
    return adapterMonitor.getLocalService().getAdapterState(null, scenarioID, reference);
  }

  public boolean wantExceptionOnMissingNode()
  {
    return true;
  }
}
