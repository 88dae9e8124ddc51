/*
 * Round-trips SystemBinaryInfo and SystemI18nInfo through their TSIPAR text form and checks the
 * start of their HTML summaries. binaryInfo builds the shared sample with revision 7, build 8 and
 * DATE, and the database test stores that text in TSIPAR and reads it back through a Server built
 * from a fake JBoss home whose mge-ds.xml points at the same Oracle SID.
 */
package br.com.meldaria.skw.environment;

import static org.junit.Assert.*;

import br.com.meldaria.skw.environment.servers.Server;
import br.com.meldaria.skw.environment.utils.EnvironmentUtil;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Date;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class InfoTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Subtracting the remainder modulo 1000 drops any milliseconds; for this literal the remainder
	 * is 0, so DATE is the literal itself and the equality after parsing never hinges on
	 * sub-second precision.
	 */
	private static final Date DATE = new Date(1580563230000L - 1580563230000L % 1000);

	static SystemBinaryInfo binaryInfo(String version, String numeric) {
		SystemBinaryInfo info = new SystemBinaryInfo();
		info.setSkwVersion(version);
		info.setSkwNumericVersion(numeric);
		info.setRevisionNumber(7);
		info.setBuildId(8);
		info.setBuildDate(DATE);
		return info;
	}

	@Test
	public void systemBinaryInfo() throws Exception {
		// A null numeric version survives the text form as null.
		SystemBinaryInfo back = SystemBinaryInfo.fromTsiparText(binaryInfo("1.2.3b45", null).getContentAsTsiparText());
		assertEquals("1.2.3b45", back.getSkwVersion());
		assertNull(back.getSkwNumericVersion());
		assertEquals(7, back.getRevisionNumber());
		assertEquals(8, back.getBuildId());
		assertEquals(DATE, back.getBuildDate());
		// The "x\n" prefix shows that fromTsiparText skips text before the block; null or text
		// with no block yields null.
		back = SystemBinaryInfo.fromTsiparText("x\n" + binaryInfo("desenvolvimentob9", "4.5.6").getContentAsTsiparText());
		assertEquals("desenvolvimentob9", back.getSkwVersion());
		assertEquals("4.5.6", back.getSkwNumericVersion());

		// The numeric version appears in parentheses for "desenvolvimentob9", while "1.2.3b45" is
		// shown alone even though a numeric version "4.5.6" is set.
		assertTrue(back.getConentAsHtml().startsWith("<b>Versão sistema: </b>desenvolvimentob9 (4.5.6)<br/><b>Nro de Revisão: </b>7"));
		assertTrue(binaryInfo("1.2.3b45", "4.5.6").getConentAsHtml().startsWith("<b>Versão sistema: </b>1.2.3b45<br/>"));
		assertNull(SystemBinaryInfo.fromTsiparText(null));
		assertNull(SystemBinaryInfo.fromTsiparText("sem bloco"));
	}

	@Test
	public void systemBinaryInfoFromTheServersDatabase() throws Exception {
		File home = Fixtures.jbossHome(tmp.newFolder("jboss"));
		// loadDataSource reads this datasource file; its URL points at the SBI database that the
		// test fills directly below.
		Fixtures.write(new File(home, "server/default/deploy/mge-ds.xml"), "<datasources><local-tx-datasource>"
				+ "<connection-url>jdbc:oracle:thin:@localhost:1521:SBI</connection-url><driver-class>oracle.jdbc.driver.OracleDriver</driver-class>"
				+ "<user-name>u</user-name><password>p</password></local-tx-datasource></datasources>");
		Connection c = Fixtures.oracle("SBI");
		PreparedStatement ps = c.prepareStatement("INSERT INTO TSIPAR (CHAVE, TEXTO) VALUES (?, ?)");
		// Stored under EnvironmentUtil.TSIPAR_BINARY_INFO, the key that getSystemBinaryInfo is
		// expected to read.
		ps.setString(1, EnvironmentUtil.TSIPAR_BINARY_INFO);
		ps.setString(2, binaryInfo("desenvolvimentob9", "4.5.6").getContentAsTsiparText());
		ps.execute();

		Server server = Server.instance(home);
		server.loadDataSource(new Fixtures.Messages());
		SystemBinaryInfo info = EnvironmentUtil.getSystemBinaryInfo(server.getDataSource().getConnection());
		assertEquals("desenvolvimentob9", info.getSkwVersion());
		assertEquals("4.5.6", info.getSkwNumericVersion());
	}

	@Test
	public void systemI18nInfo() throws Exception {
		SystemI18nInfo info = new SystemI18nInfo();
		info.setSkwVersion("desenvolvimentob1550");
		info.setLocale("en_us");
		info.setRevionNumber(777);
		info.setBuildId(888);
		info.setBuildDate(DATE);
		SystemI18nInfo back = SystemI18nInfo.fromTsiparText(info.getContentAsTsiparText());
		assertEquals("desenvolvimentob1550", back.getSkwVersion());
		// Set as "en_us", the locale comes back upper-cased as "EN_US".
		assertEquals("EN_US", back.getLocale());
		assertEquals(777, back.getRevionNumber());
		assertEquals(888, back.getBuildId());
		assertEquals(DATE, back.getBuildDate());
		info.setSkwVersion("1.2.3b45");
		// A version without the "desenvolvimento" prefix survives the round trip as well.
		assertEquals("1.2.3b45", SystemI18nInfo.fromTsiparText(info.getContentAsTsiparText()).getSkwVersion());
		assertTrue(back.getConentAsHtml().startsWith("<b>Versão sistema: </b>desenvolvimentob1550<br/><b>Locale: </b>EN_US<br/>"));
		assertNull(SystemI18nInfo.fromTsiparText("sem bloco"));
	}
}
