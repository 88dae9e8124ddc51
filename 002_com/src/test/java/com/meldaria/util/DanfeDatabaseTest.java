/*
 * Checks DanfeUtils.getFaturas and getProtocolo against rows that setUp inserts once into TGFFIN,
 * TGFCAB, TGFPAR, TSICID and TSIUFS through one static JDBC connection. Both tests read those same
 * rows, so every expected string depends on exactly the values inserted here.
 */
package com.meldaria.util;

import static org.junit.Assert.*;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Locale;

import org.junit.BeforeClass;
import org.junit.Test;

public class DanfeDatabaseTest {

	private static Connection c;

	@BeforeClass
	public static void setUp() throws Exception {
		c = DriverManager.getConnection("jdbc:oracle:thin:@localhost:1521:DANFE", "u", "p");
		Statement st = c.createStatement();
		// Note 10 gets four installments with types null, 'D', 'F' and 'K', and note 11 gets one;
		// faturas() expects only the null and 'D' rows, ordered by due date (1234.50 on 10/01,
		// then 200 on 10/03) and numbered 01 and 02.
		st.execute("INSERT INTO TGFFIN VALUES (10, 1234, DATE '2020-03-10', 200, NULL)");
		st.execute("INSERT INTO TGFFIN VALUES (10, 1234, DATE '2020-01-10', 1234.5, 'D')");
		st.execute("INSERT INTO TGFFIN VALUES (10, 1234, DATE '2020-02-10', 99, 'F')");
		st.execute("INSERT INTO TGFFIN VALUES (10, 1234, DATE '2020-02-11', 98, 'K')");
		st.execute("INSERT INTO TGFFIN VALUES (11, 1235, DATE '2020-02-11', 97, NULL)");
		// Note 1 carries an authorization protocol and note 4 a DPEC registration; getProtocolo is
		// expected to print the number followed by its timestamp as dd/MM/yyyy HH:mm:ss.
		st.execute("INSERT INTO TGFCAB (NUNOTA, TPEMISNFE, NUMPROTOC, DHPROTOC) VALUES (1, 1, 131200000012345, TIMESTAMP '2020-01-02 10:20:30')");
		st.execute("INSERT INTO TGFCAB (NUNOTA, TPEMISNFE, NUMREGDPEC, DHREGDPEC) VALUES (4, 4, 99887766, TIMESTAMP '2020-05-06 07:08:09')");
		// Note 2 has emission type 2 and no protocol; through partner 5, city 7 and state 31 these
		// rows supply the 36-digit grouped code that protocolo() asserts for it.
		st.execute("INSERT INTO TGFCAB (NUNOTA, TPEMISNFE, CODPARC, VLRNOTA, BASEICMS, BASESUBSTIT, DTNEG)"
				+ " VALUES (2, 2, 5, 1234.56, 100, 0, DATE '2020-03-15')");
		st.execute("INSERT INTO TGFPAR (CODPARC, CODCID, CGC_CPF) VALUES (5, 7, '12345678000195')");
		st.execute("INSERT INTO TSICID (CODCID, UF) VALUES (7, 31)");
		st.execute("INSERT INTO TSIUFS (CODUF, CODIBGE) VALUES (31, 31)");
		st.close();
	}

	@Test
	public void faturas() throws Exception {
		assertEquals(" Dup=000001234-01 Venc=10/01/2020 Valor=1.234,50 |  Dup=000001234-02 Venc=10/03/2020 Valor=200,00",
				DanfeUtils.getFaturas(new BigDecimal(10), c));
		// Note 12 has no TGFFIN rows, so the result is an empty string, not null.
		assertEquals("", DanfeUtils.getFaturas(new BigDecimal(12), c));
		try {
			// A null note number must be refused with IllegalArgumentException whose message
			// contains "nulo".
			DanfeUtils.getFaturas(null, c);
			fail();
		} catch (IllegalArgumentException e) {
			assertTrue(e.getMessage().contains("nulo"));
		}
	}

	@Test
	public void protocolo() throws Exception {
		assertEquals("131200000012345 02/01/2020 10:20:30", DanfeUtils.getProtocolo(new BigDecimal(1), c));
		assertEquals("99887766 06/05/2020 07:08:09", DanfeUtils.getProtocolo(new BigDecimal(4), c));
		assertEquals("3121 2345 6780 0019 5000 0000 0123 4561 2159", DanfeUtils.getProtocolo(new BigDecimal(2), c));
		// Note 3 is absent from TGFCAB, giving an empty string.
		assertEquals("", DanfeUtils.getProtocolo(new BigDecimal(3), c));
		// Repeats the note-2 case under Locale.US so the output cannot depend on the default
		// locale; the finally block restores the old locale for later tests.
		Locale old = Locale.getDefault();
		Locale.setDefault(Locale.US);
		try {
			assertEquals("3121 2345 6780 0019 5000 0000 0123 4561 2159", DanfeUtils.getProtocolo(new BigDecimal(2), c));
		} finally {
			Locale.setDefault(old);
		}
	}
}
