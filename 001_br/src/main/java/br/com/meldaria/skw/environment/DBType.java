package br.com.meldaria.skw.environment;

public enum DBType {
	ORACLE(0, "Oracle", "oracle.jdbc.driver.OracleDriver", 1521),
	ORACLE_RAC(1, "Oracle (Rac)", "oracle.jdbc.driver.OracleDriver", 1521),
	MS_SQLSERVER(2, "Ms SQL Server (Driver Ms)", "com.microsoft.sqlserver.jdbc.SQLServerDriver", 1433),
	JTDS_SQLSERVER(3, "Ms SQL Server (Driver JTDS)", "net.sourceforge.jtds.jdbc.Driver", 1433);

	private int id;
	private String dbDescription;
	private String driverClass;
	private int defaultPort;

	private DBType(int id, String dbDescription, String driverClass, int defaultPort) {
		this.id = id;
		this.dbDescription = dbDescription;
		this.driverClass = driverClass;
		this.defaultPort = defaultPort;
	}

	public int getId() {
		return id;
	}

	public String getDbDescription() {
		return dbDescription;
	}

	public String getDriverClass() {
		return driverClass;
	}

	public int getDefaultPort() {
		return defaultPort;
	}
}
