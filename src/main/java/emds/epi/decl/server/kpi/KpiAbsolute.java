package emds.epi.decl.server.kpi;

/**
 * The current value of a KPI instance.
 */
public class KpiAbsolute {

    private KpiValue value;

    public KpiValue getValue() {
        return value;
    }
}
