/*
 * Tests I18nDDImporter against Oracle databases: a header line plus JSON row arrays are written to
 * a .DDi18n file whose name carries the locale, the importer runs with standard output captured,
 * and the table contents are compared. The expected rows show that existing rows of the file's
 * locale are replaced even when their case differs, that other locales stay, and that a
 * development login changes nothing. Bad file names, unsupported column types and missing files
 * must raise exceptions.
 */
package br.com.meldaria.skw.environment;

import static org.junit.Assert.*;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class I18nDDImporterTest {

	/**
	 * The %s fills the third column type; 12 equals java.sql.Types.VARCHAR and 91 equals
	 * java.sql.Types.DATE, which the errors test expects to be rejected.
	 */
	private static final String HEADER = I18nDataDictionaryHeader.HEADER_LINESTART
			+ "{\"tableName\":\"TDDCAMI18N\",\"columns\":[\"NOMECAMPO\",\"LOCALE\",\"DESCRICAO\"],\"colsType\":[12,12,%s]}\n";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static Connection table(Connection c) throws Exception {
		// One seed row has lower-case 'pt_br' and one has EN_US, so the tests can see which locale
		// the importer clears.
		c.createStatement().execute("CREATE TABLE TDDCAMI18N (NOMECAMPO VARCHAR2(30), LOCALE VARCHAR2(5), DESCRICAO VARCHAR2(100))");
		c.createStatement().execute("INSERT INTO TDDCAMI18N VALUES ('A', 'pt_br', 'velho')");
		c.createStatement().execute("INSERT INTO TDDCAMI18N VALUES ('B', 'EN_US', 'outro')");
		return c;
	}

	private static String rows(Connection c) throws Exception {
		ResultSet rs = c.createStatement().executeQuery("SELECT NOMECAMPO, LOCALE, DESCRICAO FROM TDDCAMI18N ORDER BY 1");
		StringBuilder stb = new StringBuilder();
		while (rs.next()) {
			stb.append(rs.getString(1)).append(rs.getString(2)).append(rs.getString(3)).append(";");
		}
		return stb.toString();
	}

	@Test
	public void importsTheFilesLocale() throws Exception {
		Connection c = table(Fixtures.oracle("I18N001"));
		// Two arrays on the first line, then an empty line and a third array; the expected rows
		// show C and D (with a null DESCRICAO) imported, E absent, and A gone although its locale
		// differs from the file's only in case.
		File file = Fixtures.write(new File(tmp.getRoot(), "dd_pt_br.DDi18n"), String.format(HEADER, 12)
				+ "[[\"C\",\"PT_BR\",\"novo\"],[\"D\",\"PT_BR\",null]]\n\n[[\"E\",\"PT_BR\",\"depois\"]]\n");
		String out = Fixtures.captureOut(() -> new I18nDDImporter(file, c).execute());
		assertTrue(out.contains("Header: TDDCAMI18N"));
		assertEquals("BEN_USoutro;CPT_BRnovo;DPT_BRnull;", rows(c));
		// Checked after execute returns: the importer must have closed the file.
		assertEquals(0, Fixtures.openHandles(file));
	}

	@Test
	public void developmentDatabaseImportsNothing() throws Exception {
		// Logging in as desjava01 makes the importer print a message containing DESJAVA and leave
		// both seed rows untouched.
		Connection c = table(java.sql.DriverManager.getConnection("jdbc:oracle:thin:@localhost:1521:I18NDES", "desjava01", "p"));
		File file = Fixtures.write(new File(tmp.getRoot(), "x_pt_BR.DDi18n"), String.format(HEADER, 12) + "[[\"C\",\"PT_BR\",\"novo\"]]\n");
		assertTrue(Fixtures.captureOut(() -> new I18nDDImporter(file, c).execute()).contains("DESJAVA"));
		assertEquals("Apt_brvelho;BEN_USoutro;", rows(c));
	}

	@Test
	public void errors() throws Exception {
		Connection c = table(Fixtures.oracle("I18NERR"));
		File noLocale = Fixtures.write(new File(tmp.getRoot(), "dd.DDi18n"), String.format(HEADER, 12));
		File date = Fixtures.write(new File(tmp.getRoot(), "dd_en_us.DDi18n"), String.format(HEADER, 91) + "[[\"C\",\"EN_US\",\"2020\"]]\n");
		// Three cases: a name without a locale suffix, a DATE (91) column type, and a file that
		// was never written; each must throw IllegalStateException or IllegalArgumentException
		// whose message holds the given text.
		String[][] cases = { { noLocale.getName(), "padrão correto" }, { date.getName(), "Tipo de dado não suportado: 91" },
				{ "falta_pt_br.DDi18n", "não encontrado" } };
		for (String[] test : cases) {
			try {
				Fixtures.captureOut(() -> new I18nDDImporter(new File(tmp.getRoot(), test[0]), c).execute());
				// Reached only when execute returned normally; the AssertionError from fail is not
				// caught by the multi-catch, so the test stops there.
				fail(test[0]);
			} catch (IllegalStateException | IllegalArgumentException e) {
				assertTrue(e.getMessage(), e.getMessage().contains(test[1]));
			}
		}
	}
}
