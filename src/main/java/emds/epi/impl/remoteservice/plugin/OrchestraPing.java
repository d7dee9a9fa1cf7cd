package emds.epi.impl.remoteservice.plugin;

/**
 * Interface for the monitoring of Orchestra
 */
public interface OrchestraPing {
    public void pingOrchestra();

    /**
     * Returns the reported Orchestra version as text.
     */
    String obtainOrchestraVersion();
}
