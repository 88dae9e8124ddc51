/*
 * Checks that DataSource settings survive writing to and reading back from the mge-ds XML for
 * Oracle, Oracle RAC, SQL Server and jTDS types, how JDBC URLs are composed for both SQL Server
 * drivers, and that testConnection reports a working and a broken database. roundTrip writes
 * getAsMgeDsXML to a temporary file and parses it with fromMgeDsXml, so each assertion checks a
 * value after both directions.
 */
package com.meldaria.util;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.sql.Connection;

import org.jdom.Document;
import org.jdom.output.XMLOutputter;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DataSourceTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Each call writes a new file in the per-test temporary folder, which JUnit deletes
	 * afterwards.
	 */
	private DataSource roundTrip(DataSource ds) throws Exception {
		File file = tmp.newFile();
		OutputStream out = new FileOutputStream(file);
		new XMLOutputter().output(new Document(ds.getAsMgeDsXML()), out);
		out.close();
		return DataSource.fromMgeDsXml(file);
	}

	/**
	 * Oracle source on localhost:1521 with user u; the SID chooses which database a test reaches.
	 */
	private static DataSource oracle(String sid) {
		DataSource ds = new DataSource();
		ds.setDbType(DataSource.DBTYPE_ORACLE);
		ds.setHost("localhost");
		ds.setPort(1521);
		ds.setSidInstance(sid);
		ds.setUser("u");
		ds.setPass("p");
		return ds;
	}

	@Test
	public void mgeDsXmlReadBack() throws Exception {
		DataSource back = roundTrip(oracle("ORCL"));
		assertEquals(DataSource.DBTYPE_ORACLE, back.getDbType());
		assertEquals("Oracle", back.getDBDescription());
		assertEquals("localhost", back.getHost());
		assertEquals(1521, back.getPort());
		assertEquals("ORCL", back.getSidInstance());
		assertEquals("u", back.getUser());
		assertEquals("p", back.getPass());

		DataSource rac = new DataSource();
		rac.setDbType(DataSource.DBTYPE_ORACLE_RAC);
		String racUrl = "jdbc:oracle:thin:@ (DESCRIPTION=(ADDRESS=(HOST=h)(PORT=1521))(CONNECT_DATA=(SERVICE_NAME=RAC)))";
		// RAC uses a full custom JDBC string that must come back unchanged.
		rac.setCustomJdbcString(racUrl);
		back = roundTrip(rac);
		assertEquals(DataSource.DBTYPE_ORACLE_RAC, back.getDbType());
		assertEquals(racUrl, back.getJdbcString());

		DataSource ms = new DataSource();
		ms.setDbType(DataSource.DBTYPE_MSSQL);
		ms.setHost("h");
		ms.setPort(1500);
		ms.setSidInstance("INST");
		ms.setDatabaseName("BASE");
		// Instance and database become URL properties, followed by lastUpdateCount=true.
		assertEquals("jdbc:sqlserver://h:1500;instanceName=INST;databaseName=BASE;lastUpdateCount=true", ms.getJdbcString());
		back = roundTrip(ms);
		assertEquals(DataSource.DBTYPE_MSSQL, back.getDbType());
		assertEquals("h", back.getHost());
		assertEquals(1500, back.getPort());
		assertEquals("INST", back.getSidInstance());
		assertEquals("BASE", back.getDatabaseName());

		// With port 1433 and an empty instance, host and port must still come back and
		// hasSidInsntance must report no instance.
		ms.setPort(1433);
		ms.setSidInstance("");
		back = roundTrip(ms);
		assertEquals("h", back.getHost());
		assertEquals(1433, back.getPort());
		assertFalse(back.hasSidInsntance());

		ms.setDbType(DataSource.DBTYPE_MSSQL_JTDS);
		ms.setSidInstance("I2");
		// jTDS spells the properties DatabaseName and instance, with the database first.
		assertEquals("jdbc:jtds:sqlserver://h:1433;DatabaseName=BASE;instance=I2", ms.getJdbcString());
		back = roundTrip(ms);
		assertEquals(DataSource.DBTYPE_MSSQL_JTDS, back.getDbType());
		assertEquals("Ms SQL Server (Driver JTDS)", back.getDBTypeDescription());
		assertEquals("I2", back.getSidInstance());
		assertEquals("BASE", back.getDatabaseName());

		try {
			// A missing file surfaces as IllegalStateException whose message mentions the
			// connection.
			DataSource.fromMgeDsXml(new File(tmp.getRoot(), "nao-existe.xml"));
			fail();
		} catch (IllegalStateException e) {
			assertTrue(e.getMessage().contains("conexão"));
		}
	}

	@Test
	public void connectionAgainstStandIn() throws Exception {
		DataSource ds = oracle("DS004");
		assertTrue(ds.testConnection());
		// clone must keep every setting that shapes the JDBC URL.
		assertEquals(ds.getJdbcString(), ds.clone().getJdbcString());

		DataSource broken = oracle("DS004SEMTSIUSU");
		Connection c = broken.getConnection();
		// The connection still opens, yet testConnection fails once TSIUSU is dropped, so the
		// check also depends on that table.
		c.createStatement().execute("DROP TABLE TSIUSU");
		c.close();
		assertFalse(broken.testConnection());
	}
}
