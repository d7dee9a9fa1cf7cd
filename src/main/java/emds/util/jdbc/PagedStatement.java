package emds.util.jdbc;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

/**
 * A query that returns at most one page of rows.
 */
public class PagedStatement implements AutoCloseable {

	private final PreparedStatement statement;

	/**
	 * @param pageSize   the most rows the query returns
	 * @param scrollable true for a result that can be scrolled, false for one read forward only
	 */
	public PagedStatement(Connection connection, String sql, int pageSize, boolean scrollable) throws SQLException {
		statement = connection.prepareStatement(sql,
				scrollable ? ResultSet.TYPE_SCROLL_INSENSITIVE : ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
		statement.setMaxRows(pageSize);
		statement.setFetchSize(pageSize);
	}

	public void setString(int index, String value) throws SQLException {
		statement.setString(index, value);
	}

	public void setTimestamp(int index, Timestamp value) throws SQLException {
		statement.setTimestamp(index, value);
	}

	public ResultSet executeQuery() throws SQLException {
		return statement.executeQuery();
	}

	public void close() throws SQLException {
		statement.close();
	}
}
