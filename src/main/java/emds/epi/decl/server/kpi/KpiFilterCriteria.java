package emds.epi.decl.server.kpi;

/**
 * Selects KPI instances by their dimensions.
 */
public class KpiFilterCriteria {
}
