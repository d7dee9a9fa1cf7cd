package emds.epi.decl.server.kpi;

/**
 * Selects KPI instances and a time range.
 */
public class KpiRangeFilter {
}
