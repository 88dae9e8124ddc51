package br.com.meldaria.skw.environment;

import static org.junit.Assert.*;

import com.meldaria.util.PasswordFormat;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;

import org.jdom.Element;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DataSourceTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private DataSource read(String driver, String url, String extra) throws Exception {
		File f = Fixtures.write(tmp.newFile(), "<datasources><local-tx-datasource><connection-url>" + url
				+ "</connection-url><driver-class>" + driver + "</driver-class>" + extra + "</local-tx-datasource></datasources>");
		return DataSource.fromMgeDsXml(f);
	}

	private DataSource read(String driver, String url) throws Exception {
		return read(driver, url, "<user-name>usr</user-name><password>pwd</password>");
	}

	@Test
	public void fromMgeDsXml() throws Exception {
		DataSource ds = read("oracle.jdbc.driver.OracleDriver", "jdbc:oracle:thin:@db:1522:ORCL");
		assertEquals(DBType.ORACLE, ds.getDbType());
		assertEquals("db", ds.getHost());
		assertEquals(1522, ds.getPort());
		assertEquals("ORCL", ds.getSidInstance());
		assertEquals("usr", ds.getUser());
		assertEquals("pwd", ds.getPass());
		assertEquals(1521, read("oracle.jdbc.driver.OracleDriver", "jdbc:oracle:thin:@db:x:ORCL").getPort());

		String rac = "jdbc:oracle:thin:@ ( DESCRIPTION=(ADDRESS=(HOST=h)(PORT=1521))(CONNECT_DATA=(SERVICE_NAME=S)))";
		ds = read("oracle.jdbc.driver.OracleDriver", rac);
		assertEquals(DBType.ORACLE_RAC, ds.getDbType());
		assertEquals(rac, ds.buildJdbcString());

		ds = read("com.microsoft.sqlserver.jdbc.SQLServerDriver", "jdbc:sqlserver://h:1500;instanceName=I;databaseName=B;lastUpdateCount=true;");
		assertEquals(DBType.MS_SQLSERVER, ds.getDbType());
		assertEquals("h", ds.getHost());
		assertEquals(1500, ds.getPort());
		assertEquals("I", ds.getSidInstance());
		assertEquals("B", ds.getDatabaseName());

		ds = read("net.sourceforge.jtds.jdbc.Driver", "jdbc:jtds:sqlserver://h2;DatabaseName=B2;instance=I2;appName=X");
		assertEquals(DBType.JTDS_SQLSERVER, ds.getDbType());
		assertEquals("h2", ds.getHost());
		assertEquals(1433, ds.getPort());
		assertEquals("I2", ds.getSidInstance());
		assertEquals("B2", ds.getDatabaseName());

		for (String bad : new String[] { "jdbc:sqlserver://h;databaseName", "jdbc:sqlserver://h;=B", "jdbc:sqlserver://h;databaseName=;x=1" }) {
			try {
				read("com.microsoft.sqlserver.jdbc.SQLServerDriver", bad);
				fail(bad);
			} catch (IllegalStateException e) {
				assertTrue(e.getMessage().contains(bad));
			}
		}
	}

	@Test
	public void securityDomain() throws Exception {
		File deploy = tmp.newFolder("server", "deploy");
		Fixtures.write(new File(deploy, "../conf/login-config.xml"), "<policy><application-policy name=\"sankhyaw\"><authentication>"
				+ "<login-module code=\"br.com.meldaria.jbossaddons.WGEJBossJCALoginModule\">"
				+ "<module-option name=\"userName\">DBUSER</module-option></login-module></authentication></application-policy></policy>");
		File saved = DataSource.LICENSE_DAT_FILE;
		try {
			DataSource.LICENSE_DAT_FILE = new File(tmp.getRoot(), "LICENSE.DAT");
			String xml = "<datasources><local-tx-datasource><connection-url>jdbc:oracle:thin:@h:1521:S</connection-url>"
					+ "<driver-class>oracle</driver-class><security-domain>SANKHYAW</security-domain></local-tx-datasource></datasources>";
			File mgeDs = Fixtures.write(new File(deploy, "mge-ds.xml"), xml);
			try {
				DataSource.fromMgeDsXml(mgeDs);
				fail();
			} catch (IllegalStateException e) {
				assertTrue(e.getMessage().contains("LICENSE.DAT"));
			}
			Fixtures.write(DataSource.LICENSE_DAT_FILE, PasswordFormat.format("segredo"));
			DataSource ds = DataSource.fromMgeDsXml(mgeDs);
			assertEquals("DBUSER", ds.getUser());
			assertTrue(ds.isCryptedPass());
			assertEquals("segredo", PasswordFormat.unformat(ds.getPass()));
		} finally {
			DataSource.LICENSE_DAT_FILE = saved;
		}
	}

	@Test
	public void saveKeepsPoolSizesAndBuildsJdbcStrings() throws Exception {
		File mgeDs = new File(tmp.getRoot(), "mge-ds.xml");
		DataSource ds = new DataSource();
		ds.setHost("h");
		ds.setSidInstance("S");
		ds.setUser("usr");
		ds.setPass("pwd");
		ds.setPoolSizeMin(5);
		ds.setPoolSizeMax(50);
		ds.save(mgeDs, "comentario");
		DataSource other = ds.clone();
		assertEquals(0, other.getPoolSizeMin());
		other.setPort(1600);
		other.save(mgeDs, "outro");

		DataSource back = DataSource.fromMgeDsXml(mgeDs);
		assertEquals(5, back.getPoolSizeMin());
		assertEquals(50, back.getPoolSizeMax());
		assertEquals("jdbc:oracle:thin:@h:1600:S", back.buildJdbcString());
		assertEquals("usr", back.getUser());
		assertEquals("jdbc:oracle:thin:@h:1521:S", ds.buildJdbcString());

		ds.setDbType(DBType.MS_SQLSERVER);
		ds.setPort(0);
		ds.setDatabaseName("B");
		assertEquals("jdbc:sqlserver://h;instanceName=S;databaseName=B;lastUpdateCount=true;applicationName=SANKHYAW", ds.buildJdbcString());
		ds.setDbType(DBType.JTDS_SQLSERVER);
		ds.setSidInstance("");
		assertEquals("jdbc:jtds:sqlserver://h:1433;DatabaseName=B;useLOBs=false;appName=SANKHYAW", ds.buildJdbcString());
		ds.setCustomJdbcString("jdbc:custom");
		assertEquals("jdbc:custom", ds.buildJdbcString());

		Element xml = ds.buildDsDataXML(true);
		assertEquals("3", xml.getChild("dbType").getAttributeValue("id"));
		assertEquals("Ms SQL Server (Driver JTDS)", xml.getChildText("dbType"));
		assertEquals("1433", xml.getChildText("port"));
		assertEquals("pwd", xml.getChildText("pass"));
		assertEquals("false", xml.getChildText("cryptedPass"));
		assertEquals("5", xml.getChildText("poolSizeMin"));
		assertNull(ds.buildDsDataXML(false).getChild("pass"));
	}

	@Test
	public void connection() throws Exception {
		Fixtures.Messages msgs = new Fixtures.Messages();
		DataSource ds = new DataSource(msgs);
		ds.setHost("localhost");
		ds.setSidInstance("DS001");
		ds.setUser("u");
		ds.setPass("p");
		assertTrue(ds.testConnection(msgs));
		assertEquals("[]", msgs.toString());

		Connection c = ds.getConnection();
		try {
			c.prepareStatement("SELECT NADA FROM TSIUSU");
			fail();
		} catch (SQLException e) {
			assertTrue(msgs.toString(), msgs.list.get(0).startsWith("ERROR Erro em Connection.prepareStatement"));
		}
		c.createStatement().execute("DROP TABLE TSIUSU");
		c.close();
		assertFalse(ds.testConnection(msgs));
		assertTrue(msgs.toString(), msgs.list.get(msgs.list.size() - 1).startsWith("ERROR null | Table \"TSIUSU\" not found"));
	}
}
