package emds.epi.impl.remoteservice.plugin;

/**
 * Implementation of the interface for the monitoring of the Orchestra server
 */
public class OrchestraPingImpl implements OrchestraPing {

    @Override
    public void pingOrchestra() {

    }

    @Override
    public String obtainOrchestraVersion() {
        // Every call returns this same constant, whatever state the Orchestra server is in.
        return "1234";
    }
}
