package net.sourceforge.jtds.jdbc;

import java.sql.DriverManager;
import java.sql.SQLException;

import standin.StandInDriver;

/**
 * STAND-IN for the jTDS driver: jdbc:jtds:sqlserver://host:port;DatabaseName=X opens the H2
 * database X in MODE=MSSQLServer.
 */
public class Driver extends StandInDriver {

	static {
		try {
			DriverManager.registerDriver(new Driver());
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
	}

	public Driver() {
		super("jdbc:jtds:sqlserver://", "MSSQLServer");
	}

	@Override
	protected String databaseName(String url) throws SQLException {
		return parameter(url, "DatabaseName");
	}
}
