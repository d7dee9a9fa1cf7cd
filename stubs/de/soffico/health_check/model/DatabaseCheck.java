// Small working replacement for the outside health-check engine (not available): a database check
// counts the rows of its table that match its condition; the causer column of those rows is listed.
package de.soffico.health_check.model;

import emds.epi.decl.server.health_check.data.DatabaseCheckData;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

public class DatabaseCheck extends CheckBase {

	private final DBConnection connection;

	public DatabaseCheck(DatabaseCheckData data, DBConnection connection) {
		super(data);
		this.connection = connection;
	}

	private String from(boolean all) {
		DatabaseCheckData data = (DatabaseCheckData) getCheckData();
		String condition = data.getCondition();
		return " FROM " + data.getTable() + (all || condition == null || condition.trim().length() == 0 ? "" : " WHERE " + condition);
	}

	@Override
	double measure(boolean percent) throws Exception {
		try (Connection conn = connection.open()) {
			long count = count(conn, false);
			if (!percent) {
				return count;
			}
			long all = count(conn, true);
			return all == 0 ? 0 : 100.0 * count / all;
		}
	}

	private long count(Connection conn, boolean all) throws Exception {
		try (Statement stmt = conn.createStatement(); ResultSet set = stmt.executeQuery("SELECT COUNT(*)" + from(all))) {
			set.next();
			return set.getLong(1);
		}
	}

	@Override
	String causes(int records) throws Exception {
		String causer = getCheckData().getCauser();
		if (causer == null || causer.trim().length() == 0) {
			return "";
		}
		StringBuilder text = new StringBuilder();
		try (Connection conn = connection.open(); Statement stmt = conn.createStatement()) {
			stmt.setMaxRows(records);
			try (ResultSet set = stmt.executeQuery("SELECT " + causer + from(false))) {
				while (set.next()) {
					text.append(set.getString(1)).append('\n');
				}
			}
		}
		return text.toString();
	}
}
