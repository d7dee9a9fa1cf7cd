package emds.epi.decl.server.kpi;

import java.util.Date;

/**
 * Selects KPI instances and a time range; a missing date leaves that end open.
 */
public class KpiRangeFilter extends KpiFilterCriteria {

    private Date fromDate;
    private Date toDate;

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
