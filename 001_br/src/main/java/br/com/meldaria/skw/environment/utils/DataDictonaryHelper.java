/*
 * Checks a database against the data dictionary for a fixed list of tables read from two classpath
 * text files: one lists the tables to diagnose, the other lists those allowed to lack a primary
 * key. One lazily created instance holds both lists. Each check method takes a JDBC connection
 * plus an Oracle flag, which picks Oracle or SQL Server catalog SQL. Each check builds its query
 * with the diagnosed table names inlined as quoted literals. It returns a TreeMap from table name
 * to a DiagnosticObjError with one detail per problem found, and tables without problems are
 * absent.
 */
package br.com.meldaria.skw.environment.utils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Auxilia a analisar o conteudo do data dictionary. Responsavel
 * por fazer diagnosticos, validar os dados das tabelas do data dictionary
 */
public class DataDictonaryHelper {

	private static final String TABLELIST_FILENAME = "listaDeTabelasParaDiagnostico.txt";
	private static final String PKEXCEPTION_TABLELIST_FILENAME = "listaDeTabelasQnaoPrecisamDePK.txt";
	private static DataDictonaryHelper instance;
	/**
	 * Names of the tables every check inspects, trimmed and sorted; duplicate lines in the file
	 * collapse into one entry.
	 */
	private Set<String> tabelasParaDiagnostico;
	/**
	 * Tables that are left out of the missing-primary-key report only; the other checks ignore
	 * this set.
	 */
	private Set<String> tabelasPkFacultativa;

	private DataDictonaryHelper() throws Exception {
		// Relative resource names resolve against this class's package, so both files sit in a
		// resources folder beside it; a missing file gives a null stream and construction fails.
		tabelasParaDiagnostico = getLinesAsSet(DataDictonaryHelper.class
				.getResourceAsStream("resources/" + TABLELIST_FILENAME));

		tabelasPkFacultativa = getLinesAsSet(DataDictonaryHelper.class
				.getResourceAsStream("resources/"+ PKEXCEPTION_TABLELIST_FILENAME));
	}

	private Set<String> getLinesAsSet(InputStream in) throws Exception {
		Set<String> set = new TreeSet<String>();

		// Reads the stream line by line into a TreeSet of trimmed lines, and hands the reader to
		// EnvironmentUtil.close in finally so it is released even when reading fails.
		BufferedReader bufReader = new BufferedReader(new InputStreamReader(in));
		String line = null;
		try {
			while ((line = bufReader.readLine()) != null) {
				set.add(line.trim());
			}
		} finally {
			EnvironmentUtil.close(bufReader);
		}

		return set;
	}

	public static DataDictonaryHelper getInstance() throws Exception {
		// Created on the first call and reused afterwards; if the constructor throws, instance
		// stays null and the next call tries again.
		if (instance == null) {
			instance = new DataDictonaryHelper();
		}

		return instance;
	}

	public Map<String, DiagnosticObjError> getTabelasInexistentes(
			Connection connection, boolean oracle) throws Exception {
		PreparedStatement ps = null;

		try {
			Map<String, DiagnosticObjError> mapObjError = new TreeMap<String, DiagnosticObjError>();

			StringBuilder query = new StringBuilder();
			// USER_TABLES lists only the connected schema's tables; the SQL Server branch reads
			// sys.TABLES of the current database.
			if (oracle) {
				query.append("SELECT TABLE_NAME FROM USER_TABLES WHERE TABLE_NAME IN (");
			} else {
				query.append("SELECT name from sys.TABLES WHERE name IN (");
			}

			// Inlines each table name as a quoted literal with commas between them; the set {A, B}
			// yields IN ('A', 'B' ).
			Iterator<String> iteTabs = tabelasParaDiagnostico.iterator();
			while (iteTabs.hasNext()) {
				query.append("'");
				query.append(iteTabs.next());
				query.append("'");
				if (iteTabs.hasNext()) {
					query.append(", ");
				}
			}
			query.append(" )");

			ps = connection.prepareStatement(query.toString());
			ResultSet rs = ps.executeQuery();

			Set<String> tabsFound = new TreeSet<String>();
			while (rs.next()) {
				tabsFound.add(rs.getString(1));
			}

			DiagnosticObjError objError = null;
			// Any diagnosed name the catalog did not return is reported. The match is an exact
			// Java string comparison, so a listed name must use the same case the catalog returns.
			for (String tab : tabelasParaDiagnostico) {
				if (!tabsFound.contains(tab)) {
					if (mapObjError.containsKey(tab)) {
						objError = mapObjError.get(tab);
					} else {
						objError = new DiagnosticObjError(tab,
								DiagnosticObjError.Type.Tabela);
						mapObjError.put(tab, objError);
					}

					objError.addDeTail("Tabela não existe",
							"É necessário criar a tabela " + tab);
				}
			}

			return mapObjError;
		} finally {
			EnvironmentUtil.close(ps);
		}
	}

	@SuppressWarnings("null")
	public Map<String, DiagnosticObjError> getCamposInexistentes(
			Connection connection, boolean oracle) throws Exception {
		Map<String, DiagnosticObjError> mapObjError = new TreeMap<String, DiagnosticObjError>();

		StringBuilder query = new StringBuilder();
		// Selects dictionary fields of root instances (no parent or external instance) that are
		// neither additional (ADICIONAL null or 'N') nor calculated and have no matching physical
		// column. Names are compared in upper case, so case differences do not count as missing.
		if (oracle) {
			query.append(" SELECT CAM.NOMETAB, CAM.NOMECAMPO FROM TDDCAM CAM  ");
			query.append(" INNER JOIN TDDINS INS ON (INS.NOMETAB = CAM.NOMETAB) ");
			query.append(" WHERE INS.NUINSTANCIAEXT IS NULL AND ");
			query.append(" INS.NUINSTANCIAPAI IS NULL ");
			query.append(" AND NVL(CAM.ADICIONAL,'N') = 'N' ");
			query.append(" AND CAM.CALCULADO = 'N'");
			query.append(" AND INS.NUINSTANCIAEXT IS NULL");
			query.append(" AND NOT EXISTS(SELECT 1 FROM ALL_TAB_COLUMNS COLS WHERE ");
			query.append(" \t\t\t\t\tUPPER(COLS.TABLE_NAME) = UPPER(CAM.NOMETAB) AND ");
			query.append(" \t\t\t\t\tUPPER(COLS.COLUMN_NAME) = UPPER(CAM.NOMECAMPO) ");
			query.append(" \t\t\t\t  )");
		} else {
			query.append(" SELECT CAM.NOMETAB, CAM.NOMECAMPO FROM TDDCAM CAM ");
			query.append(" INNER JOIN TDDINS INS ON (INS.NOMETAB = CAM.NOMETAB) WHERE");
			query.append(" ISNULL(CAM.ADICIONAL,'N') = 'N' AND INS.NUINSTANCIAEXT IS NULL");
			query.append(" AND CAM.CALCULADO = 'N'");
			query.append(" AND INS.NUINSTANCIAPAI IS NULL");
			query.append(" AND NOT EXISTS( SELECT 1 ");
			// SQL Server variant: XTYPE 'U' limits the lookup to user tables.
			query.append(" \t\t\t\t   FROM SYSOBJECTS O, SYSCOLUMNS C ");
			query.append(" \t\t\t\t   WHERE C.ID = O.ID ");
			query.append(" \t\t\t\t\t\t AND UPPER(O.NAME) = UPPER(CAM.NOMETAB) ");
			query.append(" \t\t\t\t\t\t AND UPPER(C.NAME) = UPPER(CAM.NOMECAMPO)");
			query.append(" \t\t\t\t\t\t AND O.XTYPE = 'U' ");
			query.append(" \t\t\t\t  )");
		}

		query.append(" AND CAM.NOMETAB IN(");
		Iterator<String> iteTabs = tabelasParaDiagnostico.iterator();
		while (iteTabs.hasNext()) {
			query.append("'");
			query.append(iteTabs.next());
			query.append("'");
			if (iteTabs.hasNext()) {
				query.append(", ");
			}
		}
		query.append(" )");

		// Ordena pela tabela para que as colunas venham agrupadas por tabela
		query.append(" ORDER BY 1");

		Statement st = null;

		try {
			st = connection.createStatement();
			ResultSet rs = st.executeQuery(query.toString());

			DiagnosticObjError objError = null;
			String rsTabName = null;
			String currentTab = null;

			while (rs.next()) {
				rsTabName = rs.getString(1);
				// Rows arrive sorted by table, so the error object is looked up or created only
				// when the table name changes; the map lookup keeps a single entry per table even
				// if this branch runs again for a table already seen.
				if (currentTab != rsTabName) {
					currentTab = rsTabName;
					if (mapObjError.containsKey(currentTab)) {
						objError = mapObjError.get(currentTab);
					} else {
						objError = new DiagnosticObjError(currentTab,
								DiagnosticObjError.Type.Tabela);
						mapObjError.put(currentTab, objError);
					}
				}

				// Each row is one missing column, so a table with three absent columns gets three
				// details.
				objError.addDeTail("Coluna: " + rs.getString(2),
						"É necessário criar, na tabela " + currentTab
								+ ", a coluna " + rs.getString(2));
			}

			return mapObjError;
		} finally {
			EnvironmentUtil.close(st);
		}
	}

	public Map<String, DiagnosticObjError> getTabelasSemPk(
			Connection connection, boolean oracle) throws Exception {
		Map<String, DiagnosticObjError> mapObjError = new TreeMap<String, DiagnosticObjError>();

		StringBuilder query = new StringBuilder();
		// Oracle counts 'P' constraints per table, and SQL Server counts the columns of each
		// table's primary-key index. Either way, a table is returned only if it has a primary key.
		if (oracle) {
			query.append(" SELECT ");
			query.append("\t TABLE_NAME, ");
			query.append("\t COUNT(1) ");
			query.append(" FROM USER_CONSTRAINTS ");
			query.append(" WHERE ");
			query.append("   CONSTRAINT_TYPE = 'P' ");
			query.append("\t AND TABLE_NAME IN(");
		} else {
			query.append(" SELECT ");
			query.append("   OBJ.NAME, ");
			query.append("\t COUNT(COL.NAME)");
			query.append(" FROM ");
			query.append("\t sys.columns COL, ");
			query.append("\t sys.index_columns IDX, ");
			query.append("\t SYS.indexes IDS, ");
			query.append("\t sys.objects OBJ ");
			query.append(" WHERE ");
			query.append("\t COL.column_id = IDX.column_id ");
			query.append("\t AND COL.object_id = IDX.object_id ");
			query.append("\t AND IDX.index_id = IDS.index_id ");
			query.append("\t AND COL.object_id = IDS.object_id ");
			query.append("\t AND OBJ.object_id = COL.object_id ");
			query.append("\t AND IDS.is_primary_key = 1 ");

			query.append("\t AND OBJ.NAME IN (");
		}

		Iterator<String> iteTabs = tabelasParaDiagnostico.iterator();
		while (iteTabs.hasNext()) {
			query.append("'");
			query.append(iteTabs.next());
			query.append("'");
			if (iteTabs.hasNext()) {
				query.append(", ");
			}
		}
		query.append("\t)");

		if (oracle) {
			query.append(" GROUP BY TABLE_NAME ");
			query.append(" HAVING COUNT(1) > 0 ");
			query.append(" ORDER BY 1 ");
		} else {
			query.append(" GROUP BY OBJ.NAME ");
			query.append(" HAVING COUNT(1) > 0 ");
			query.append(" ORDER BY 1 ");
		}

		Statement st = null;

		try {
			st = connection.createStatement();
			ResultSet rs = st.executeQuery(query.toString());

			DiagnosticObjError objError = null;

			Set<String> tabsComPk = new TreeSet<String>();
			while (rs.next()) {
				tabsComPk.add(rs.getString(1));
			}

			// Reports tables absent from the PK result unless they are listed as optional. For
			// example, with diagnosed {A, B, C}, a query returning {A} and optional {C}, only B is
			// reported.
			for (String tab : tabelasParaDiagnostico) {
				if (!tabsComPk.contains(tab)
						&& !tabelasPkFacultativa.contains(tab)) {

					if (mapObjError.containsKey(tab)) {
						objError = mapObjError.get(tab);
					} else {
						objError = new DiagnosticObjError(tab,
								DiagnosticObjError.Type.Tabela);
						mapObjError.put(tab, objError);
					}

					objError.addDeTail("Tabela não possui PK",
							"É necessário criar a 'Primary key' da tabela "
									+ tab);
				}
			}

			return mapObjError;
		} finally {
			EnvironmentUtil.close(st);
		}
	}
}
