/*
 * Runs SQLUtils' dynamic query and batched update helpers over a live connection against TGFCAB
 * and TGFPAR rows inserted once in setUp.
 */
package com.meldaria.util;

import static org.junit.Assert.*;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

public class SQLUtilsDatabaseTest {

	private static Connection c;

	@BeforeClass
	public static void setUp() throws Exception {
		c = DriverManager.getConnection("jdbc:oracle:thin:@localhost:1521:SQLUTILS", "u", "p");
		Statement st = c.createStatement();
		// Note i gets partner i % 2, value i * 100 and date 2020-01-01 for notes 1-3 or 2020-01-02
		// for 4-5; partner 1 has CGC_CPF '111'.
		for (int i = 1; i <= 5; i++) {
			st.execute("INSERT INTO TGFCAB (NUNOTA, CODPARC, VLRNOTA, DTNEG) VALUES (" + i + ", " + (i % 2)
					+ ", " + (i * 100) + ", TIMESTAMP '2020-01-0" + (i < 4 ? 1 : 2) + " 00:00:00')");
		}
		st.execute("INSERT INTO TGFPAR (CODPARC, CGC_CPF) VALUES (1, '111')");
		st.close();
	}

	@Test
	public void executeDynamicQuery() throws Exception {
		// Values bind in order: partner '111' is code 1 (notes 1, 3, 5), value over 100 leaves 3
		// and 5, and the Jan 1 date leaves only 3.
		ResultSet rs = SQLUtils.executeDynamicQuery(c, new StringBuffer(
				"SELECT NUNOTA FROM TGFCAB WHERE CODPARC IN (SELECT CODPARC FROM TGFPAR WHERE CGC_CPF = ?)"
						+ " AND VLRNOTA > ? AND DTNEG = ? ORDER BY NUNOTA"),
				new Object[] { "111", new BigDecimal(100), Timestamp.valueOf("2020-01-01 00:00:00") });
		List<Integer> notas = new ArrayList<Integer>();
		while (rs.next()) {
			notas.add(rs.getInt(1));
		}
		assertEquals("[3]", notas.toString());
	}

	@Test
	public void executeBatchUpdateByValues() throws Exception {
		List<Integer> notas = new ArrayList<Integer>();
		for (int i = 1; i <= 5; i++) {
			notas.add(i);
		}
		PreparedStatement ps = c.prepareStatement("UPDATE TGFCAB SET BASEICMS = ? WHERE NUNOTA = ?");
		// Batch size 2 does not divide five values, so a count of 5 shows the leftover value was
		// executed too.
		SQLUtils.executeBatchUpdateByValues(ps, notas, 2, new SQLUtils.ParameterSetter() {
			public void setParameters(PreparedStatement stmt, Object object) throws Exception {
				// The setter runs once per value and binds both placeholders; the constant 7 marks
				// the updated rows.
				stmt.setInt(1, 7);
				stmt.setInt(2, (Integer) object);
			}
		});
		ResultSet rs = c.createStatement().executeQuery("SELECT COUNT(*) FROM TGFCAB WHERE BASEICMS = 7");
		rs.next();
		assertEquals(5, rs.getInt(1));
	}
}
