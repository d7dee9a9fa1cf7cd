package emds.epi.impl.cluster;

import emds.epi.impl.util.ResourceHelper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * With a {@link ClusterHeartBeat} instace a defined table can be updated.<br>
 * Hint: It is expected, that alle {@link ClusterHeartBeat} instaces all start with 'nodeid' in the where clause.
 *
 */
public class ClusterHeartBeat
{
   /** The name of the table that needs a tick */
   private String tablenName;

   /** The name of the node column in the table */
   private String nodeColumn;

   /** The name of the tick column in the table */
   private String tickColumn;
   
   /** Pre scripted sql statement for performance reasons. */
   private String sqlTickStatement;

   /**
    * Create an instance
    * @param tablenName Name of the table in the database
    * @param nodeColumn Name of the column containing the nodeid (usually primarykey)
    * @param tickColumn Name of the column containing the tick-counter
    */
   public ClusterHeartBeat(final String tablenName, final String nodeColumn, final String tickColumn)
   {
      super();

      this.tablenName = tablenName;
      this.nodeColumn = nodeColumn;
      this.tickColumn = tickColumn;
      this.sqlTickStatement = createSQLScript();
   }

   /**
    * Generate the update SQL script that is fired on the heartbeat operation
    * @return the sql to fire
    */
   protected String createSQLScript()
   {
      return "update " + tablenName + " set " + tickColumn + " = " + tickColumn + " + 1 where " + nodeColumn + " = ? ";
   }
   
   /**
    * Supply the parameter for the generated SQL-Script
    * @param statement Statement to bind the parameter
    * @param nodeID the own node id
    * @throws SQLException examine the reported error
    */
   protected void bindParameter(final PreparedStatement statement, final String nodeID) throws SQLException
   {
      statement.setString(1, nodeID);
   }
   
   /**
    * Execute the heartBeat on the database.
    * @param connection the connection to the to be used
    * @param nodeID the local node to be updated
    * @throws SQLException Fehler
    */
   public void executeTick(final Connection connection, final String nodeID) throws SQLException
   {
      PreparedStatement statement = null;
      try
      {
         statement = connection.prepareStatement(sqlTickStatement);
         bindParameter(statement, nodeID);
         statement.execute();
      }
      finally
      {
         ResourceHelper.close(statement);
      }
   }
}
