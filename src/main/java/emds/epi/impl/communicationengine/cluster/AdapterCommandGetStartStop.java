/*
 * A cluster command that starts, stops or resets one adapter, named by scenario and reference
 * string, on the node that serves it. AdapterMonitoringCluster creates it in startAdapter,
 * stopAdapter and resetAdapterState and sends it to a single node with executeNodeCommand.
 * serveMethod looks up the "AdapterMonitoring" service and dispatches the command code to the
 * matching method of its local service, then returns "OK".
 */
package emds.epi.impl.communicationengine.cluster;

import emds.epi.decl.basedata.ScenarioIdentifier;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.cluster.LocalClusterService;
import emds.epi.decl.server.cluster.TransientClusterCommand;
import emds.epi.decl.server.communicationengine.AdapterMonitoring;

public class AdapterCommandGetStartStop extends TransientClusterCommand<String>
{
  private static final long serialVersionUID = 1L;
  private ScenarioIdentifier scenarioID;
  private String reference;
  private int command;

  public final static int ADAPTER_START=0;
  public final static int ADAPTER_STOP=1;
  /**
   * Each code maps to one case in serveMethod: 0 to startAdapter, 1 to stopAdapter and 2 to
   * resetAdapterState.
   */
  public final static int ADAPTER_RESET=2;

  final static String LOCAL_NODE = null;
  
  public AdapterCommandGetStartStop(ScenarioIdentifier scenarioID, String reference, int command)
  {
    this.scenarioID = scenarioID;
    this.command = command;
    this.reference = reference;
  }


  public String serveMethod() throws EpiBaseException
  {
    LocalClusterService<AdapterMonitoring> adapterMonitor = (LocalClusterService<AdapterMonitoring>) ServiceRegistry.getServiceInstance("AdapterMonitoring", LocalClusterService.class);
   
    // A code outside 0 to 2 falls through with no action and still reports "OK".
    switch(command)
    {
      case ADAPTER_START:
        // The clusterNode argument is null here, and the call goes to the local service of the
        // node running the command. The stop and reset calls below do the same.
        adapterMonitor.getLocalService().startAdapter(null, scenarioID, reference);
        break;
      case ADAPTER_STOP:
        adapterMonitor.getLocalService().stopAdapter(null, scenarioID, reference);
        break;
      case ADAPTER_RESET:
        adapterMonitor.getLocalService().resetAdapterState(null, scenarioID, reference);
        break;
    }
    return "OK";
  }

  @Override
  public boolean wantExceptionOnMissingNode()
  {
    return true;
  }
}
