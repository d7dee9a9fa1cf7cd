package emds.epi.decl.server.kpi;

/**
 * A kind of business event that KPIs count.
 */
public class BusinessEventType {
}
