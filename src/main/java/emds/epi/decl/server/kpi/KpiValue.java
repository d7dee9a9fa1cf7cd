/*
 * Base of the KPI values: a serializable occurrence count that the subclasses extend with a
 * number, and whose toString they put in front of their own.
 */
package emds.epi.decl.server.kpi;

import java.io.Serializable;

/**
 * A KPI value that counts occurrences.
 */
public class KpiValue implements Serializable {

    private static final long serialVersionUID = 1L;

    private long occurance;

    public long getOccurance() {
        return occurance;
    }

    public void setOccurance(long occurance) {
        this.occurance = occurance;
    }

    public void incrementOccurance() {
        occurance++;
    }

    public void incrementOccurance(long count) {
        occurance += count;
    }

    @Override
    public String toString() {
        return "occurance=" + occurance;
    }
}
