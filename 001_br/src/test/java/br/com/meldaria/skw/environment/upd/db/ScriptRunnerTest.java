/*
 * Runs ScriptRunner against Oracle databases, with DBScript lists built in code or read from a
 * scripts folder. Answers stands in for the error handler, recording each failed script and
 * replaying queued answers, and msgs collects the runner's log. The tests cover execution
 * conditions per object type, the VERSAOATUALDB version gate and objects listed in TSISNK, retry
 * and abort, and file ordering plus sync tables, each on its own SID.
 */
package br.com.meldaria.skw.environment.upd.db;

import static org.junit.Assert.*;

import br.com.meldaria.skw.environment.DataSource;
import br.com.meldaria.skw.environment.Fixtures;
import br.com.meldaria.skw.environment.exception.AbortException;

import java.io.File;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ScriptRunnerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * JUnit builds a new instance for each test method, so each test starts with an empty log.
	 */
	private final Fixtures.Messages msgs = new Fixtures.Messages();

	/** Answers in turn (IGNORE when none is left; RETRY after creating the script's table) and keeps the ids and errors of the failed scripts. */
	private static class Answers implements DBErrorHandler {
		final List<String> failed = new ArrayList<String>();
		final List<Throwable> errors = new ArrayList<Throwable>();
		final LinkedList<Answer> answers = new LinkedList<Answer>();
		/**
		 * Used only for RETRY, so it must be set before a RETRY is queued; a failing CREATE TABLE
		 * is rethrown wrapped in IllegalStateException.
		 */
		Connection conn;

		public Answer onScriptError(DBScriptError error) {
			failed.add(error.getDbScript().getId());
			errors.add(error.getError());
			// An empty queue yields IGNORE, so failures after the queued answers run out are
			// skipped and the run goes on.
			Answer answer = answers.isEmpty() ? Answer.IGNORE : answers.removeFirst();
			if (answer == Answer.RETRY) {
				try {
					// The table gets the script's NomeObjeto as its name, so a retried INSERT into
					// that table then succeeds; retryAndAbort expects TR to hold 1.
					conn.createStatement().execute("CREATE TABLE " + error.getDbScript().getNomeObjeto() + " (A NUMBER)");
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
			}
			return answer;
		}

		public Answer onTestConnectionFail(DataSource mgeDs, File mgeDsXml, Throwable e) {
			// A failed connection test always aborts.
			return Answer.ABORT;
		}
	}

	private static DBScript script(int num, String tipo, String objeto, String tabela, String executar, String sql) {
		DBScript s = new DBScript();
		s.setNumScript(num);
		s.setTipoObjeto(tipo);
		s.setNomeObjeto(objeto);
		s.setNomeTabela(tabela);
		s.setExecutar(executar);
		s.setScript(sql);
		return s;
	}

	private static DBScript versioned(int num, Integer requer, int ocorrencia, String objeto, String sql) {
		DBScript s = script(num, "TABLE", objeto, objeto, "SEMPRE", sql);
		// requer null means the script has no Requer value; ocorrencia is set on every script
		// built here.
		s.setRequer(requer == null ? null : new BigDecimal(requer));
		s.setOcorrencia(new BigDecimal(ocorrencia));
		return s;
	}

	private static String query(Connection c, String sql) throws Exception {
		ResultSet rs = c.createStatement().executeQuery(sql);
		StringBuilder stb = new StringBuilder();
		while (rs.next()) {
			// Values of the first column are joined with commas, and no rows give "".
			stb.append(stb.length() > 0 ? "," : "").append(rs.getString(1));
		}
		return stb.toString();
	}

	private ScriptRunner runner(File dir, Answers answers) {
		// The runner's DataSource is built from msgs; tests that hand their own connection to
		// execute pass a null folder.
		return new ScriptRunner(new DataSource(msgs), dir, msgs, answers);
	}

	@Test
	public void executionConditions() throws Exception {
		Connection c = Fixtures.oracle("SRCOND");
		Answers answers = new Answers();
		// Script 1 creates T1 and 2 is skipped because T1 exists, though its name is written "t1";
		// 3 adds C and 4 is skipped; 5 creates the index and 6 drops it; 7 adds PK_T1 and 8 is
		// skipped; 9 inserts P1, 10 is skipped, 11 does nothing since P2 is absent; 12 always
		// runs; 13 (type PACOTE) and 14 (Executar TALVEZ) reach the handler and are ignored.
		runner(null, answers).execute(c, Arrays.asList(
				script(1, "TABLE", "T1", "T1", "SE_NAO_EXISTIR", "CREATE TABLE T1 (A NUMBER(5) NOT NULL, B NUMBER(5))"),
				script(2, "TABLE", "t1", "T1", "SE_NAO_EXISTIR", "CREATE TABLE T1 (X NUMBER)"),
				script(3, "COLUMN", "C", "T1", "SE_NAO_EXISTIR", "ALTER TABLE T1 ADD C NUMBER(5)"),
				script(4, "COLUMN", "C", "T1", "SE_NAO_EXISTIR", "ALTER TABLE T1 ADD C NUMBER(5)"),
				script(5, "INDEX", "IX_T1", "T1", "SE_NAO_EXISTIR", "CREATE INDEX IX_T1 ON T1 (B)"),
				script(6, "INDEX", "IX_T1", "T1", "SE_EXISTIR", "DROP INDEX IX_T1"),
				script(7, "CONSTRAINT", "PK_T1", "T1", "SE_NAO_EXISTIR", "ALTER TABLE T1 ADD CONSTRAINT PK_T1 PRIMARY KEY (A)"),
				script(8, "CONSTRAINT", "PK_T1", "T1", "SE_NAO_EXISTIR", "ALTER TABLE T1 ADD CONSTRAINT PK_T1 PRIMARY KEY (A)"),
				script(9, "PARAMETRO", "P1", null, "SE_NAO_EXISTIR", "INSERT INTO TSIPAR (CHAVE) VALUES ('P1')"),
				script(10, "PARAMETRO", "P1", null, "SE_NAO_EXISTIR", "INSERT INTO TSIPAR (CHAVE) VALUES ('P1')"),
				script(11, "PARAMETRO", "P2", null, "SE_EXISTIR", "INSERT INTO TSIPAR (CHAVE) VALUES ('P2')"),
				script(12, "TABLE", "T2", "T2", "SEMPRE", "CREATE TABLE T2 (A NUMBER)"),
				script(13, "PACOTE", "X", "T1", "SE_EXISTIR", "CREATE TABLE T3 (A NUMBER)"),
				script(14, "TABLE", "T1", "T1", "TALVEZ", "CREATE TABLE T4 (A NUMBER)")));

		assertEquals("[13, 14]", answers.failed.toString());
		assertEquals("A,B,C", query(c, "SELECT COLUMN_NAME FROM USER_TAB_COLUMNS WHERE TABLE_NAME = 'T1' ORDER BY 1"));
		assertEquals("", query(c, "SELECT INDEX_NAME FROM USER_INDEXES WHERE INDEX_NAME = 'IX_T1'"));
		assertEquals("P", query(c, "SELECT CONSTRAINT_TYPE FROM USER_CONSTRAINTS WHERE CONSTRAINT_NAME = 'PK_T1'"));
		assertEquals("P1", query(c, "SELECT CHAVE FROM TSIPAR"));
		assertEquals("T1,T2", query(c, "SELECT TABLE_NAME FROM USER_TABLES WHERE TABLE_NAME LIKE 'T_' ORDER BY 1"));
		// The skipped scripts 2, 4, 8, 10 and 11 are logged one per line.
		assertTrue(msgs.toString().contains("processados: \n2\n4\n8\n10\n11\n"));
	}

	@Test
	public void versionGateAndLockedObjects() throws Exception {
		Connection c = Fixtures.oracle("SRVER");
		// The stored database version starts at 10.
		c.createStatement().execute("INSERT INTO TSIPAR (CHAVE, INTEIRO) VALUES ('VERSAOATUALDB', 10)");
		// TSISNK lists V14, so script 5 is skipped with a warning.
		c.createStatement().execute("INSERT INTO TSISNK (OBJETO) VALUES ('V14')");
		Answers answers = new Answers();
		// Expected trace: V9, whose ocorrencia 9 does not exceed 10, is not created; V11 (Requer
		// 10) runs; V13 (Requer 13) fails and is ignored; V12 still runs; V14 is skipped because
		// TSISNK lists it, yet the stored version ends at 14.
		runner(null, answers).execute(c, Arrays.asList(versioned(1, null, 9, "V9", "CREATE TABLE V9 (A NUMBER)"),
				versioned(2, 10, 11, "V11", "CREATE TABLE V11 (A NUMBER)"),
				versioned(3, 13, 13, "V13", "CREATE TABLE V13 (A NUMBER)"),
				versioned(4, 12, 12, "V12", "CREATE TABLE V12 (A NUMBER)"),
				versioned(5, null, 14, "V14", "CREATE TABLE V14 (A NUMBER)")));
		assertEquals("[3]", answers.failed.toString());
		assertEquals("V11,V12", query(c, "SELECT TABLE_NAME FROM USER_TABLES WHERE TABLE_NAME LIKE 'V%' ORDER BY 1"));
		assertEquals("14", query(c, "SELECT INTEIRO FROM TSIPAR WHERE CHAVE = 'VERSAOATUALDB'"));
		assertTrue(msgs.toString().contains("WARN Script 5 foi IGNORADO, pois o objeto V14 consta na tabela TSISNK"));
	}

	@Test
	public void retryAndAbort() throws Exception {
		Connection c = Fixtures.oracle("SRANS");
		Answers answers = new Answers();
		answers.conn = c;
		// Script 1 fails because TR is missing and gets RETRY, which creates TR so the insert
		// succeeds; script 2 fails and gets ABORT, which throws AbortException naming script 2, so
		// script 3 never runs and T3 stays absent.
		answers.answers.add(DBErrorHandler.Answer.RETRY);
		answers.answers.add(DBErrorHandler.Answer.ABORT);
		try {
			runner(null, answers).execute(c, Arrays.asList(script(1, "TABLE", "TR", "TR", "SEMPRE", "INSERT INTO TR VALUES (1)"),
					script(2, "TABLE", "TX", "TX", "SEMPRE", "INSERT INTO TX VALUES (1)"),
					script(3, "TABLE", "T3", "T3", "SEMPRE", "CREATE TABLE T3 (A NUMBER)")));
			fail();
		} catch (AbortException e) {
			assertTrue(e.getMessage().endsWith("script 2"));
		}
		assertEquals("[1, 2]", answers.failed.toString());
		// The handler receives the SQLException itself, whose message names the missing table.
		assertTrue(answers.errors.get(1) instanceof SQLException);
		assertTrue(answers.errors.get(1).getMessage().contains("TX"));
		assertEquals("1", query(c, "SELECT A FROM TR"));
		assertEquals("", query(c, "SELECT TABLE_NAME FROM USER_TABLES WHERE TABLE_NAME = 'T3'"));

		// The same Answers is reused: its failed list keeps 1 and 2, and the new RETRY serves
		// script 4.
		answers.answers.add(DBErrorHandler.Answer.RETRY);
		runner(null, answers).execute(c, Arrays.asList(script(4, "TABLE", "TL", "TL", "SEMPRE", "INSERT INTO TL VALUES (4)")));
		assertEquals("[1, 2, 4]", answers.failed.toString());
		assertEquals("4", query(c, "SELECT A FROM TL"));
	}

	/**
	 * The placeholders fill Requer, Ocorrencia, Nome, NomeObjeto, TipoObjeto and the SQL; each
	 * block targets table TS with SE_NAO_EXISTIR and ends with a lone slash line.
	 */
	private static final String HEADER = "/* Requer: %d\n   Ocorrencia: %d\n   Nome: %s\n   NomeObjeto: %s\n   TipoObjeto: %s\n"
			+ "   NomeTabela: TS\n   Executar: SE_NAO_EXISTIR\n*/\n%s\n/\n";

	@Test
	public void scriptsFolderOrderAndSyncTables() throws Exception {
		Connection c = Fixtures.oracle("SRDIR");
		c.createStatement().execute("INSERT INTO TSIPAR (CHAVE, INTEIRO) VALUES ('VERSAOATUALDB', 0)");
		// TSISYN pairs TS with TS_SYNC, and the expected columns show A and C2 applied to both
		// tables.
		c.createStatement().execute("INSERT INTO TSISYN (NOMETAB, NOMETABSYNC) VALUES ('TS', 'TS_SYNC')");
		File dir = tmp.newFolder("scripts");
		// The order file puts b.sql before a.sql, so the table exists before the column is added;
		// c.sql is not listed.
		Fixtures.write(new File(dir, "oracle/order_files_db_update"), "b.sql\na.sql\n");
		Fixtures.write(new File(dir, "oracle/a.sql"), String.format(HEADER, 1, 2, "coluna", "C2", "COLUMN", "ALTER TABLE ts ADD C2 NUMBER(5)"));
		Fixtures.write(new File(dir, "oracle/b.sql"), String.format(HEADER, 0, 1, "tabela", "TS", "TABLE", "CREATE TABLE TS (A NUMBER(5))"));
		Fixtures.write(new File(dir, "oracle/c.sql"), String.format(HEADER, 0, 1, "fora", "TC", "TABLE", "CREATE TABLE TC (A NUMBER(5))"));

		runner(dir, new Answers()).execute(c);
		assertEquals("TS.A,TS.C2,TS_SYNC.A,TS_SYNC.C2", query(c,
				"SELECT TABLE_NAME || '.' || COLUMN_NAME FROM USER_TAB_COLUMNS WHERE TABLE_NAME IN ('TS', 'TS_SYNC') ORDER BY 1"));
		// The version starts at 0: b.sql requires 0 and brings it to 1, then a.sql requires 1 and
		// brings it to 2.
		assertEquals("2", query(c, "SELECT INTEIRO FROM TSIPAR WHERE CHAVE = 'VERSAOATUALDB'"));
		String log = msgs.toString();
		assertTrue(log.indexOf("Processando arquivo b.sql") < log.indexOf("Processando arquivo a.sql"));
		assertTrue(log.contains("Ajustando tabelas de sincronização"));

		// An order file naming a script that does not exist makes execute throw
		// IllegalStateException with that name.
		Fixtures.write(new File(dir, "oracle/order_files_db_update"), "a.sql\nnenhum.sql\n");
		try {
			runner(dir, new Answers()).execute(c);
			fail();
		} catch (IllegalStateException e) {
			assertTrue(e.getMessage().contains("nenhum.sql"));
		}
		new File(dir, "oracle/order_files_db_update").delete();
		// Cleared so that only the two warnings below are compared; without the order file the
		// runner warns that there are no scripts even though the .sql files remain, and an empty
		// folder gives the same warning.
		msgs.list.clear();
		runner(dir, new Answers()).execute(c);
		runner(tmp.newFolder(), new Answers()).execute(c);
		assertEquals("[WARN Não há scripts de banco de dados!, WARN Não há scripts de banco de dados!]", msgs.toString());
	}
}
