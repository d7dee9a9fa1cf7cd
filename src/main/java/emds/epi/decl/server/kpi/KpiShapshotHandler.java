package emds.epi.decl.server.kpi;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.baseservices.ConfigurableObject;
import emds.util.Duration;

/**
 * Reports KPI values periodically (a KPI service's &lt;handlers class=".."&gt;), run by the timer
 * service every sampling duration.
 */
public interface KpiShapshotHandler extends ConfigurableObject {

    String getHandlerName();

    /**
     * Obtains the handles the snapshots report through.
     */
    void init(KpiService service) throws EpiBaseException;

    Duration getSamplingDuration();

    void generateSnapshot(KpiService service) throws EpiBaseException;
}
