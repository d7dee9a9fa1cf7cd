package emds.epi.decl.server.kpi;

/**
 * A configured KPI class.
 */
public class KpiClass {
}
