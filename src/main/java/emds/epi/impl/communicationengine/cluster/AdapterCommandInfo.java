/*
 * A cluster command that returns the adapter information for one scenario as known by the serving
 * node's local AdapterMonitoring service. AdapterMonitoringCluster.getAdapterInfo runs it on the
 * cluster and merges the per-node answers.
 */
package emds.epi.impl.communicationengine.cluster;

import emds.epi.decl.basedata.ScenarioIdentifier;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.cluster.LocalClusterService;
import emds.epi.decl.server.cluster.TransientClusterCommand;
import emds.epi.decl.server.communicationengine.AdapterMonitoring;
import emds.epi.decl.server.communicationengine.data.AdapterInfo;

import java.util.ArrayList;

public class AdapterCommandInfo extends TransientClusterCommand<ArrayList<AdapterInfo>>
{
  private static final long serialVersionUID = 1L;
  private ScenarioIdentifier scenarioID;

  public AdapterCommandInfo(ScenarioIdentifier scenarioID)
  {
    this.scenarioID = scenarioID;
  }

  public ArrayList<AdapterInfo> serveMethod() throws EpiBaseException
  {
    LocalClusterService<AdapterMonitoring> adapterMonitor = (LocalClusterService<AdapterMonitoring>) ServiceRegistry.getServiceInstance("AdapterMonitoring", LocalClusterService.class);

    // Copying into a new ArrayList makes the result match the declared ArrayList<AdapterInfo>
    // type, whatever List implementation the local service returns.
    return new ArrayList<AdapterInfo>(adapterMonitor.getLocalService().getAdapterInfo(scenarioID));
  }

  @Override
  public boolean wantExceptionOnMissingNode()
  {
    // Returns false, unlike the other adapter commands. Nodes that give no answer are covered by
    // getAdapterInfo's fallbacks.
    return false;
  }
}
