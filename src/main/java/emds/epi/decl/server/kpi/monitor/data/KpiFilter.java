/*
 * Serializable monitor form of a KPI filter that combines KpiFilterCriteria and KpiRangeFilter:
 * the same class, group and grouping names, with the dimension values as a map and an optional
 * date range.
 */
package emds.epi.decl.server.kpi.monitor.data;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Selects KPI instances for the monitor: class, group, dimension values and an optional time range.
 */
public class KpiFilter implements Serializable {

    private static final long serialVersionUID = 1L;

    private String businessEventClass;
    private String kpiGroup;
    private List<String> groupCriteria;
    /**
     * Maps a dimension name to its required value, so each dimension can be named only once,
     * unlike the list of KpiDimensionValue in KpiFilterCriteria; the entry NODE -> node1 stands
     * for the value NODE=node1.
     */
    private Map<String, String> selectCriteria;
    /**
     * Either date may be null to leave that end of the range open, as in KpiRangeFilter.
     */
    private Date fromDate;
    private Date toDate;

    public String getBusinessEventClass() {
        return businessEventClass;
    }

    public void setBusinessEventClass(String businessEventClass) {
        this.businessEventClass = businessEventClass;
    }

    public String getKpiGroup() {
        return kpiGroup;
    }

    public void setKpiGroup(String kpiGroup) {
        this.kpiGroup = kpiGroup;
    }

    public List<String> getGroupCriteria() {
        return groupCriteria;
    }

    public void setGroupCriteria(List<String> groupCriteria) {
        this.groupCriteria = groupCriteria;
    }

    public Map<String, String> getSelectCriteria() {
        return selectCriteria;
    }

    public void setSelectCriteria(Map<String, String> selectCriteria) {
        this.selectCriteria = selectCriteria;
    }

    public Date getFromDate() {
        return fromDate;
    }

    public void setFromDate(Date fromDate) {
        this.fromDate = fromDate;
    }

    public Date getToDate() {
        return toDate;
    }

    public void setToDate(Date toDate) {
        this.toDate = toDate;
    }
}
