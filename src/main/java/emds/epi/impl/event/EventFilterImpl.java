/*
 * Turns an optional EventFilter into an SQL where fragment with positional placeholders, and later
 * binds the filter's values into a PreparedStatement. Both steps test the filter fields in the
 * same order, so each placeholder lines up with its bound value. A null filter yields an empty
 * fragment and binds nothing.
 */
package emds.epi.impl.event;

import emds.epi.decl.server.event.monitor.data.EventFilter;
import emds.epi.impl.baseservice.BaseNodeData;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;

/**
 * <p>The class is used provides functionality for evaluating event filter.</p>
 */
public class EventFilterImpl {


   private EventFilter eventFilter;
   /**
    * Stays empty for a null filter or a filter with no active criteria, so callers can append it
    * unconditionally.
    */
   private String sqlFilter = "";

   /**
    * Constructs a new object.
    *
    * @param eventFilter the filter spec used to for filtering events
    */
   public EventFilterImpl(EventFilter eventFilter) {
      this.eventFilter = eventFilter;

      if (eventFilter != null) {
         prepareWherePart();
      }
   }

   private void addWherePart(StringBuilder statement, String filterExpression) {
      // The first criterion opens the clause with " where " and every later one is joined with "
      // and ". The leading space lets the fragment follow a table name directly.
      if (statement.length() == 0) {
         statement.append(" where ");
      } else {
         statement.append(" and ");
      }

      statement.append(filterExpression);
   }

   private void prepareWherePart() {
      StringBuilder statement = new StringBuilder();

      // Negative action, source or type values mean the criterion is ignored. Example: a
      // non-global filter with only dateFrom and type 2 gives " where EVT_NODE = ? and EVT_DATE >=
      // ? and EVT_TYPE = ?".
      if (!eventFilter.isWantGlobal()) {
         addWherePart(statement, "EVT_NODE = ?");
      }

      if (eventFilter.getDateFrom() != null) {
         addWherePart(statement, "EVT_DATE >= ?");
      }

      if (eventFilter.getDateTo() != null) {
         addWherePart(statement, "EVT_DATE <= ?");
      }

      if (eventFilter.getEventAction() >= 0) {
         addWherePart(statement, "EVT_ACTION = ?");
      }

      if (eventFilter.getEventSource() >= 0) {
         addWherePart(statement, "EVT_SOURCE = ?");
      }

      if (eventFilter.getEventType() >= 0) {
         addWherePart(statement, "EVT_TYPE = ?");
      }

      sqlFilter = statement.toString();
   }

   public String getAdditionalWherePart() {
      return sqlFilter;
   }

   public void bindSQLParameters(PreparedStatement statement)
      throws SQLException {
      // Placeholder positions start at 1 and advance only for active criteria. In the example
      // above, the node id binds at 1, the timestamp at 2 and the type at 3.
      int nPos = 1;

      if (eventFilter == null) {
         return;
      }

      if (!eventFilter.isWantGlobal()) {
         statement.setString(nPos++, BaseNodeData.getNodeId());
      }

      if (eventFilter.getDateFrom() != null) {
         statement.setTimestamp(nPos++, new Timestamp(eventFilter.getDateFrom().getTime()));
      }

      if (eventFilter.getDateTo() != null) {
         statement.setTimestamp(nPos++, new Timestamp(eventFilter.getDateTo().getTime()));
      }

      if (eventFilter.getEventAction() >= 0) {
         statement.setInt(nPos++, eventFilter.getEventAction());
      }

      if (eventFilter.getEventSource() >= 0) {
         statement.setInt(nPos++, eventFilter.getEventSource());
      }

      if (eventFilter.getEventType() >= 0) {
         statement.setInt(nPos++, eventFilter.getEventType());
      }
   }
}
