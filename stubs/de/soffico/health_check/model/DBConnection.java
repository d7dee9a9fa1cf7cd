// Small working replacement for the outside health-check engine (not available): the JDBC settings
// of the database the database checks count in; each run opens a connection of its own.
package de.soffico.health_check.model;

import de.soffico.health_check.exceptions.ConnectionException;

import java.sql.Connection;
import java.sql.DriverManager;

public class DBConnection {

	private final String url;
	private final String driver;
	private final String user;
	private final String pwd;

	public DBConnection(String url, String driver, String user, String pwd) {
		this.url = url;
		this.driver = driver;
		this.user = user;
		this.pwd = pwd;
	}

	Connection open() throws ConnectionException {
		try {
			if (driver != null && driver.length() > 0) {
				Class.forName(driver);
			}
			return DriverManager.getConnection(url, user, pwd);
		} catch (Exception e) {
			throw new ConnectionException("Cannot connect to " + url + ": " + e.getMessage(), e);
		}
	}
}
