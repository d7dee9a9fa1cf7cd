/*
 * Mutable bean of filter settings passed to KpiService.getSnapshot; KpiRangeFilter extends it with
 * a time range for getTimeLine, and every field starts null.
 */
package emds.epi.decl.server.kpi;

import java.util.List;

/**
 * Selects KPI instances by class, group and dimension values; groupCriteria names the dimensions to group by.
 */
public class KpiFilterCriteria {

    private String businessEventClass;
    private String kpiGroup;
    /**
     * Dimension values an instance must carry to be selected, compared by KpiDimensionValue
     * equality, so both the dimension and the value must match.
     */
    private List<KpiDimensionValue> selectCriteria;
    private List<String> groupCriteria;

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

    public List<KpiDimensionValue> getSelectCriteria() {
        return selectCriteria;
    }

    public void setSelectCriteria(List<KpiDimensionValue> selectCriteria) {
        this.selectCriteria = selectCriteria;
    }

    public List<String> getGroupCriteria() {
        return groupCriteria;
    }

    public void setGroupCriteria(List<String> groupCriteria) {
        this.groupCriteria = groupCriteria;
    }
}
