package emds.epi.decl.server.kpi;

import java.util.Collections;

/**
 * A KPI class that applies its strategy to each event of one business event type.
 */
public class KpiClassEvent extends KpiClass {

    private BusinessEventType businessEventType;

    public BusinessEventType getBusinessEventType() {
        return businessEventType;
    }

    public void setBusinessEventType(BusinessEventType businessEventType) {
        this.businessEventType = businessEventType;
    }

    @Override
    public Iterable<BusinessEventType> getRelevantBusinessEventTypes() {
        return Collections.singletonList(businessEventType);
    }
}
