/*
 * Tests the Funcoes report helpers: pdes for single-value lookups, the SQL Server connectors, and
 * stp for procedure calls. One shared connection is opened once and seeded with two TGFPAR rows.
 * CREATE ALIAS statements bind procedure names to this class's static methods, and the stp test
 * depends on that setup.
 */
package br.com.meldaria.jasperfuncs;

import static org.junit.Assert.*;

import java.math.BigDecimal;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.SimpleDateFormat;

import org.junit.BeforeClass;
import org.junit.Test;

public class FuncoesTest {

	private static Connection c;

	@BeforeClass
	public static void setUp() throws Exception {
		c = Funcoes.conectarOracle("localhost", "1521", "FUNCOES", "u", "p");
		Statement st = c.createStatement();
		st.execute("INSERT INTO TGFPAR (CODPARC, CODCID, CGC_CPF) VALUES (1, 7, '12345678000195')");
		st.execute("INSERT INTO TGFPAR (CODPARC, CODCID, CGC_CPF) VALUES (2, 7, NULL)");
		st.execute("CREATE ALIAS DESCREVE FOR \"" + FuncoesTest.class.getName() + ".descreve\"");
		st.execute("CREATE ALIAS GRAVA_PAR FOR \"" + FuncoesTest.class.getName() + ".gravaPar\"");
		st.close();
	}

	/**
	 * Formats its three arguments, so the assertions can see how stp converted each typed
	 * parameter.
	 */
	public static String descreve(Timestamp quando, String texto, BigDecimal numero) {
		return new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(quando) + "|" + texto + "|" + numero;
	}

	/**
	 * Writes the TSIPAR row that pdes reads back after the GRAVA_PAR call.
	 */
	public static void gravaPar(Connection conn, String chave, BigDecimal inteiro) throws SQLException {
		conn.createStatement().execute("INSERT INTO TSIPAR (CHAVE, INTEIRO) VALUES ('" + chave + "', " + inteiro + ")");
	}

	@Test
	public void pdes() {
		assertEquals("12345678000195", Funcoes.pdes(c, "CGC_CPF", "TGFPAR", "CODPARC = 1"));
		// A null column and a missing row both come back as an empty string, and a bad column
		// surfaces as IllegalArgumentException wrapping the SQLException.
		assertEquals("", Funcoes.pdes(c, "CGC_CPF", "TGFPAR", "CODPARC = 2"));
		assertEquals("", Funcoes.pdes(c, "CGC_CPF", "TGFPAR", "CODPARC = 99"));
		try {
			Funcoes.pdes(c, "NAOEXISTE", "TGFPAR", "1 = 1");
			fail();
		} catch (IllegalArgumentException e) {
			assertTrue(e.getCause() instanceof SQLException);
		}
	}

	@Test
	public void conectarSqlServer() throws Exception {
		StringWriter log = new StringWriter();
		// The DriverManager log is captured so the built URLs can be checked. Port 1433 is left
		// out of the URL, while the six-argument form adds the port and instanceName.
		DriverManager.setLogWriter(new PrintWriter(log));
		try {
			assertNotNull(Funcoes.conectarSqlServer("localhost", "1433", "FUNCOESMS", "u", "p").createStatement()
					.executeQuery("SELECT 1 FROM TSIUSU"));
			assertNotNull(Funcoes.conectarSqlServer("localhost", "1500", "INST1", "FUNCOESMS", "u", "p"));
		} finally {
			DriverManager.setLogWriter(null);
		}
		assertTrue(log.toString(), log.toString().contains("\"jdbc:sqlserver://localhost;databaseName=FUNCOESMS;lastUpdateCount=true\""));
		assertTrue(log.toString().contains("\"jdbc:sqlserver://localhost:1500;instanceName=INST1;databaseName=FUNCOESMS;lastUpdateCount=true\""));
		try {
			Funcoes.conectarSqlServer("localhost", "1433", "FUNCOESMS", "outro", "p");
			fail();
		} catch (IllegalArgumentException e) {
			assertTrue(e.getMessage().startsWith("Não foi possível conectar-se"));
		}
	}

	@Test
	public void stp() throws Exception {
		// Arguments come as type-code and value pairs, in either case: T for a date given as text
		// or as a Date, S for text, and N for a number given as text, BigDecimal or Integer.
		assertEquals("01/02/2020 00:00:00|a|3",
				Funcoes.stp(c, "DESCREVE", new Object[] { "T", "01/02/2020", "S", "a", "N", "3" }, Types.VARCHAR));
		assertEquals("01/02/2020 10:20:30|b|4.5",
				Funcoes.stp(c, "DESCREVE", new Object[] { "t", "01/02/2020 10:20:30", "s", "b", "n", new BigDecimal("4.5") }, Types.VARCHAR));
		assertEquals("01/01/1970 00:00:00|c|1", Funcoes.stp(c, "DESCREVE",
				new Object[] { "T", new SimpleDateFormat("dd/MM/yyyy").parse("01/01/1970"), "S", "c", "N", 1 }, Types.VARCHAR));

		// A call with no result type returns null.
		assertNull(Funcoes.stp(c, "GRAVA_PAR", new Object[] { "S", "STP", "N", "42" }));
		assertEquals("42", Funcoes.pdes(c, "INTEIRO", "TSIPAR", "CHAVE = 'STP'"));

		try {
			// An odd-length argument array is rejected with a message about pairs.
			Funcoes.stp(c, "DESCREVE", new Object[] { "S" });
			fail();
		} catch (IllegalStateException e) {
			assertTrue(e.getMessage().contains("pares"));
		}
	}
}
