package emds.epi.decl.server.kpi;

/**
 * The strategies a KPI class may count its values with.
 */
public enum KpiType {
    KPI_MAXIMUM_LONG_STRATEGY,
    KPI_MINIMUM_LONG_STRATEGY,
    KPI_AVERAGE_LONG_STRATEGY,
    KPI_NULL_STRATEGY,
    KPI_ABSOLUTE_LONG_STRATEGY,
    KPI_ABSOLUTE_DOUBLE_STRATEGY,
    KPI_INCREMENTING_LONG_STRATEGY
}
