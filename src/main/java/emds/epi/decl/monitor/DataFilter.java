package emds.epi.decl.monitor;

import java.io.Serializable;

/**
 * A condition on a field of lazily loaded monitor data: criteria 0 equals, else like (* as wildcard).
 */
public class DataFilter implements Serializable {

    private static final long serialVersionUID = 1L;

    private String field;
    private String value;
    private int criteria;

    public String getField() {
        return field;
    }

    public void setField(String field) {
        this.field = field;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public int getCriteria() {
        return criteria;
    }

    public void setCriteria(int criteria) {
        this.criteria = criteria;
    }
}
