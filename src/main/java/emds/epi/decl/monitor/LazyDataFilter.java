/*
 * Bundles filter conditions with a sort field and direction for data the monitor loads lazily;
 * each DataFilter in the list is one field condition.
 */
package emds.epi.decl.monitor;

import java.io.Serializable;
import java.util.List;

/**
 * Conditions and sort order of lazily loaded monitor data.
 */
public class LazyDataFilter implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Starts null, not empty; the list given to the setter is kept as it is, not copied.
     */
    private List<DataFilter> filters;
    private String sortCriteria;
    private boolean ascending;

    public List<DataFilter> getFilters() {
        return filters;
    }

    public void setFilters(List<DataFilter> filters) {
        this.filters = filters;
    }

    public String getSortCriteria() {
        return sortCriteria;
    }

    public void setSortCriteria(String sortCriteria) {
        this.sortCriteria = sortCriteria;
    }

    public boolean isAscending() {
        return ascending;
    }

    public void setAscending(boolean ascending) {
        this.ascending = ascending;
    }
}
