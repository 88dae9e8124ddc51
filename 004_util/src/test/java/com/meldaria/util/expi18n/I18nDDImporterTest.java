/*
 * Imports a DDi18n file into TDDTAB and TDDINS, then checks the resulting rows, the logged insert
 * failure, and that each statement the importer created was closed. In the file, a line starting
 * with HEADER carries JSON naming a table, its columns and their JDBC types, and the lines after
 * it hold JSON arrays of rows for that table.
 */
package com.meldaria.util.expi18n;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintStream;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class I18nDDImporterTest {

	private static final String HEADER = "//TABLE_HEADER_DD18N";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void importsTablesOfTheFile() throws Exception {
		Connection c = DriverManager.getConnection("jdbc:oracle:thin:@localhost:1521:I18N004", "u", "p");
		// Rows present before the import; the final assertions show they are gone, so each
		// imported table's existing rows are cleared.
		c.createStatement().execute("INSERT INTO TDDTAB (NOMETAB, DESCRTAB) VALUES ('VELHA', 'x')");
		c.createStatement().execute("INSERT INTO TDDINS (NOMETAB) VALUES ('VELHA')");

		File file = tmp.newFile("dd.DDi18n");
		FileWriter w = new FileWriter(file);
		// Types 12 and 2 are java.sql.Types VARCHAR and NUMERIC.
		w.write(HEADER + "{\"tableName\":\"TDDTAB\",\"columns\":[\"NOMETAB\",\"DESCRTAB\"],\"colsType\":[12,12]}\n");
		// The third row repeats TGFPAR and must fail; the first TGFPAR row stays and the failure
		// is logged with its parameters.
		w.write("[[\"TGFPAR\",\"Parceiros\"],[\"TGFCAB\",null],[\"TGFPAR\",\"Repetida\"]]\n");
		// A second data line still belongs to TDDTAB.
		w.write("[[\"TGFFIN\",\"Financeiro\"]]\n");
		w.write(HEADER + "{\"tableName\":\"TDDINS\",\"columns\":[\"NOMETAB\",\"NUINSTANCIAEXT\",\"NUINSTANCIAPAI\"],\"colsType\":[12,2,2]}\n");
		w.write("[[\"TGFPAR\",\"10\",null]]\n");
		w.close();

		List<Statement> statements = new ArrayList<Statement>();
		// Proxy that forwards every call to c and records each Statement returned, so the test can
		// check the importer closes them.
		Connection tracked = (Connection) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { Connection.class },
				(proxy, method, args) -> {
					Object result = method.invoke(c, args);
					if (result instanceof Statement) {
						statements.add((Statement) result);
					}
					return result;
				});
		PrintStream old = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Captures the importer's console output for the log assertions below.
		System.setOut(new PrintStream(out, true));
		try {
			new I18nDDImporter(file, tracked).execute();
		} finally {
			System.setOut(old);
		}
		// Exactly four statements must come from the tracked connection, and each must be closed.
		assertEquals(4, statements.size());
		for (Statement st : statements) {
			assertTrue(st.isClosed());
		}

		assertEquals("TGFCAB=null;TGFFIN=Financeiro;TGFPAR=Parceiros;", rows(c, "SELECT NOMETAB, DESCRTAB FROM TDDTAB ORDER BY 1"));
		assertEquals("TGFPAR=10;", rows(c, "SELECT NOMETAB, NUINSTANCIAEXT FROM TDDINS"));
		String log = out.toString();
		assertTrue(log, log.contains("Erro ao inserir dados na tabela: TDDTAB"));
		// Each parameter is logged as type and value, and the line ends with a space and a
		// newline.
		assertTrue(log, log.contains("Parametros: [Tipo: 12 | Valor: TGFPAR] [Tipo: 12 | Valor: Repetida] \n"));

		try {
			// A missing file raises IllegalStateException saying it was not found.
			new I18nDDImporter(new File(tmp.getRoot(), "falta.DDi18n"), c).execute();
			fail();
		} catch (IllegalStateException e) {
			assertTrue(e.getMessage().contains("não encontrado"));
		}
	}

	/**
	 * Joins columns 1 and 2 of each row as "a=b;", showing SQL NULL as null.
	 */
	static String rows(Connection c, String sql) throws Exception {
		ResultSet rs = c.createStatement().executeQuery(sql);
		StringBuilder stb = new StringBuilder();
		while (rs.next()) {
			stb.append(rs.getString(1)).append("=").append(rs.getString(2)).append(";");
		}
		return stb.toString();
	}
}
