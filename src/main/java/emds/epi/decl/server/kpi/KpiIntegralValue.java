/*
 * Adds a long number to the occurrence count of KpiValue; add sums in place with Java long
 * arithmetic, so it wraps silently on overflow.
 */
package emds.epi.decl.server.kpi;

/**
 * A KPI value with a long number.
 */
public class KpiIntegralValue extends KpiValue {

    private static final long serialVersionUID = 1L;

    private long value;

    public long getValue() {
        return value;
    }

    public void setValue(long value) {
        this.value = value;
    }

    public void add(long amount) {
        value += amount;
    }

    @Override
    public String toString() {
        return super.toString() + ",value=" + value;
    }
}
