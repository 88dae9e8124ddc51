package com.microsoft.sqlserver.jdbc;

import java.sql.DriverManager;
import java.sql.SQLException;

import standin.StandInDriver;

/**
 * STAND-IN for Microsoft's SQL Server JDBC driver: jdbc:sqlserver://host[:port];databaseName=X
 * opens the H2 database X in MODE=MSSQLServer.
 */
public class SQLServerDriver extends StandInDriver {

	static {
		try {
			DriverManager.registerDriver(new SQLServerDriver());
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
	}

	public SQLServerDriver() {
		super("jdbc:sqlserver://", "MSSQLServer");
	}

	@Override
	protected String databaseName(String url) throws SQLException {
		return parameter(url, "databaseName");
	}
}
