package com.meldaria.util;

import java.sql.Statement;

public class JdbcUtils {

	private JdbcUtils() {
	}

	/**
	 * Fecha sem lançar erro; aceita null.
	 */
	public static void closeStatement(Statement statement) {
		if (statement != null) {
			try {
				statement.close();
			} catch (Exception e) {
			}
		}
	}
}
