package emds.epi.decl.server.kpi;

/**
 * The values of a KPI instance over time.
 */
public class KpiTimeLine {
}
