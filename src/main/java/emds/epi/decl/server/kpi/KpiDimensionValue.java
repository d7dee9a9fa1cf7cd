package emds.epi.decl.server.kpi;

import java.io.Serializable;

/**
 * The value of one dimension of a KPI, such as NODE=node1.
 */
public class KpiDimensionValue implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String dimension;
    private final String value;

    public KpiDimensionValue(String dimension, String value) {
        this.dimension = dimension;
        this.value = value;
    }
}
