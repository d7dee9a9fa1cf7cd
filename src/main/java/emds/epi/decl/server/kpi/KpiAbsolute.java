package emds.epi.decl.server.kpi;

/**
 * The value of a KPI instance (or group of instances), created empty by the class's strategy.
 */
public class KpiAbsolute {

    private final KpiInstance busEvent;
    private final KpiValue value;

    public KpiAbsolute(KpiInstance busEvent) {
        this.busEvent = busEvent;
        this.value = busEvent.getKpiType().getStrategy().createValue();
    }

    public KpiInstance getBusEvent() {
        return busEvent;
    }

    public KpiValue getValue() {
        return value;
    }
}
