package emds.util.jdbc;

import java.sql.PreparedStatement;

/**
 * A prepared statement that wraps the driver's statement.
 */
public interface DecoratedPreparedStatement extends PreparedStatement {
}
