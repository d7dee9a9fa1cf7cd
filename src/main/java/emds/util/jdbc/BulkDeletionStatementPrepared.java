package emds.util.jdbc;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Deletes the rows of several tables by key, table after table in the order they were added, with
 * one statement per table for all keys.
 */
public class BulkDeletionStatementPrepared {

	/** The deletions of all tables are committed together at the end. */
	public static final int COMMIT_MODE_COMMIT_ALL = 0;

	private final List<String[]> deletes = new ArrayList<String[]>();
	private final List<Boolean> numericKeys = new ArrayList<Boolean>();
	private int commitMode = COMMIT_MODE_COMMIT_ALL;

	/**
	 * @param numericKey true to bind the keys as numbers, false as strings
	 * @param condition  further condition on the table's rows, "" for none
	 */
	public void addDelete(boolean numericKey, String table, String keyColumn, String condition) {
		numericKeys.add(numericKey);
		deletes.add(new String[] { table, keyColumn, condition });
	}

	public void setCommitMode(int commitMode) {
		this.commitMode = commitMode;
	}

	/**
	 * @return the number of rows deleted from all tables
	 */
	public int deleteCandidates(Connection connection, List<String> keys) throws SQLException {
		if (keys.isEmpty()) {
			return 0;
		}
		StringBuilder marks = new StringBuilder();
		for (int i = 0; i < keys.size(); i++) {
			marks.append(i == 0 ? "?" : ",?");
		}
		int count = 0;
		for (int i = 0; i < deletes.size(); i++) {
			String[] delete = deletes.get(i);
			String sql = "delete from " + delete[0] + " where " + delete[1] + " in (" + marks + ")"
					+ (delete[2].length() > 0 ? " and " + delete[2] : "");
			try (PreparedStatement statement = connection.prepareStatement(sql)) {
				for (int k = 0; k < keys.size(); k++) {
					if (numericKeys.get(i)) {
						statement.setLong(k + 1, Long.parseLong(keys.get(k)));
					} else {
						statement.setString(k + 1, keys.get(k));
					}
				}
				count += statement.executeUpdate();
			}
		}
		if (commitMode == COMMIT_MODE_COMMIT_ALL) {
			connection.commit();
		}
		return count;
	}
}
