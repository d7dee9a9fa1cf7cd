package emds.epi.decl.server.kpi;

/**
 * A KPI class with the values of its dimensions.
 */
public class KpiInstance {
}
