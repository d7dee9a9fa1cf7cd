/*
 * A cluster command that turns a scenario's channels on or off on the node that serves it, limited
 * to inbound channels, outbound channels or both by the two flags. AdapterMonitoringCluster builds
 * it and sends it with executeClusterCommand. When it is served, serveMethod looks up the service
 * registered as "AdapterMonitoring", picks activateChannels or deActivateChannels by the command
 * code and returns "OK".
 */
package emds.epi.impl.communicationengine.cluster;

import emds.epi.decl.basedata.ScenarioIdentifier;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.cluster.LocalClusterService;
import emds.epi.decl.server.cluster.TransientClusterCommand;
import emds.epi.decl.server.communicationengine.AdapterMonitoring;

public class AdapterCommandAllStartStop extends TransientClusterCommand<String>
{
  private static final long serialVersionUID = 1L;
  private ScenarioIdentifier scenarioID;
  /**
   * Holds ADAPTER_ACTIVATE or ADAPTER_DEACTIVATE.
   */
  private int command;
  private boolean inbound;
  private boolean outbound;

  public final static int ADAPTER_ACTIVATE=0;
  public final static int ADAPTER_DEACTIVATE=1;

  final static String LOCAL_NODE = null;
  
  public AdapterCommandAllStartStop(ScenarioIdentifier scenarioID, int command, boolean inbound, boolean outbound)
  {
    this.scenarioID = scenarioID;
    this.command = command;
    this.inbound = inbound;
    this.outbound = outbound;
  }


  public String serveMethod() throws EpiBaseException
  {
    LocalClusterService<AdapterMonitoring> adapterMonitor = (LocalClusterService<AdapterMonitoring>) ServiceRegistry.getServiceInstance("AdapterMonitoring", LocalClusterService.class);
   
    // A code other than 0 or 1 matches no case, so nothing changes, yet "OK" is still returned.
    switch(command)
    {
      case ADAPTER_ACTIVATE:
        // The work is done by getLocalService() of the registered service, not by the
        // AdapterMonitoring methods that build and send cluster commands.
        adapterMonitor.getLocalService().activateChannels(scenarioID, inbound, outbound);
        break;
      case ADAPTER_DEACTIVATE:
        adapterMonitor.getLocalService().deActivateChannels(scenarioID, inbound, outbound);
        break;
    }
    return "OK";
  }

  @Override
  public boolean wantExceptionOnMissingNode()
  {
    // Returns true, as the start/stop and state commands do; AdapterCommandInfo returns false.
    return true;
  }
}
