/*
 * Adds a double number to the occurrence count of KpiValue, and toString appends it, for example
 * occurance=3,value=1.5.
 */
package emds.epi.decl.server.kpi;

/**
 * A KPI value with a double number.
 */
public class KpiFloatValue extends KpiValue {

    private static final long serialVersionUID = 1L;

    private double value;

    public double getValue() {
        return value;
    }

    public void setValue(double value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return super.toString() + ",value=" + value;
    }
}
