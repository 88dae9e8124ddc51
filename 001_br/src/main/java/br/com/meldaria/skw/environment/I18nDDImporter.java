/*
 * Loads a locale-specific data file into database tables. The locale comes from the file name,
 * which must end in two characters, an underscore, two characters and .DDi18n in any case, and is
 * upper-cased. Lines are read until the end of the file or the first blank line. A header line,
 * marked by the header prefix, becomes an I18nDataDictionaryHeader and empties that table for the
 * locale. Each later line holds rows inserted with the most recent header's columns and SQL types,
 * so a header must come before its data lines.
 */
package br.com.meldaria.skw.environment;

import br.com.meldaria.skw.environment.utils.EnvironmentUtil;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class I18nDDImporter {
	/**
	 * Accepts a bare name or one qualified as schema.name. Each part starts with a letter or
	 * underscore, followed by letters, digits, underscores, $ or #, so SCHEMA.TABLE_1 passes but a
	 * name with a space or a second dot does not.
	 */
	private static final Pattern SQL_IDENTIFIER = Pattern.compile("[A-Za-z_][\\w$#]*(\\.[A-Za-z_][\\w$#]*)?");

	private File toImportFile;
	private Connection connection;
	private Gson gson;
	

	public static void main(String[] args) throws Exception {
		Class.forName("oracle.jdbc.driver.OracleDriver");
		String stringJdbc = "jdbc:oracle:thin:@192.168.0.210:1521:ORCL";
		DriverManager.getConnection(stringJdbc, "<db_user>", "<db_password>");
		new File("D:\\temp\\sankhya-w_en_US.DDi18n");
	}

	public I18nDDImporter(File toImportFile, Connection connection) {
		this.toImportFile = toImportFile;
		this.connection = connection;
		this.gson = new Gson();
	}

	/**
	 * Throws IllegalStateException when the file is absent and IllegalArgumentException when its
	 * name holds no locale. For example pt_br.ddi18n gives the locale PT_BR, which is bound only
	 * in the DELETE statements.
	 */
	public void execute() throws Exception {
		if (!this.toImportFile.exists()) {
			throw new IllegalStateException(
					"Arquivo para importação: " + toImportFile.getAbsolutePath() + " não encontrado");
		}

		Pattern p = Pattern.compile("(\\w{2}_\\w{2})\\.DDi18n", Pattern.CASE_INSENSITIVE);
		Matcher m = p.matcher(this.toImportFile.getName());
		String locale = null;
		if (m.find()) {
			locale = m.group(1).toUpperCase();
			// This user check runs after the name is validated but before the file is opened, so
			// such a connection returns with nothing deleted or inserted.
			if (connection.getMetaData().getUserName().toUpperCase().contains("DESJAVA")) {
				System.out.println(
						"A importação das tabelas de i18n não pode ser feita nas bases de desenvovlimento (DESJAVA...) ");
				return;
			}
			FileReader fReader = new FileReader(toImportFile);
			BufferedReader bf = new BufferedReader(fReader);
			try {
				String curLine = null;
				I18nDataDictionaryHeader header = null;
				StringBuilder insSql = new StringBuilder();
				StringBuilder valuesStb = new StringBuilder();

				// Iterar as linhas do arquivo até a primeira linha vazia
				while ((curLine = bf.readLine()) != null && !curLine.trim().equals("")) {

					if (isHeader(curLine)) {

						// extrair o cabecalho
						header = buildHeader(curLine);
						System.out.println("Header: " + header.getTableName());

						// Apagar os registros da tabela considerando o mesmo locale a ser inserido
						PreparedStatement ps = null;
						// Deleting the rows whose upper-cased LOCALE equals the file's locale
						// before inserting lets the same file be imported again without keeping
						// that locale's earlier rows.
						try {
							StringBuilder deleteSql = new StringBuilder();
							deleteSql.append("DELETE ");
							deleteSql.append(checkIdentifier(header.getTableName()));
							deleteSql.append(" WHERE upper(LOCALE)= ?");
							ps = connection.prepareStatement(deleteSql.toString());
							ps.setString(1, locale);
							ps.execute();
						} finally {
							EnvironmentUtil.close(ps);
						}
					} else {
						// A data line is a JSON array of rows, each row an array of strings in
						// header column order; [["1","Texto"],["2",null]] inserts two rows.
						Type lineListType = new TypeToken<Collection<List<String>>>() {
						}.getType();
						Collection<List<String>> lineList = gson.fromJson(curLine, lineListType);

						insSql.setLength(0);
						valuesStb.setLength(0);
						int i = 0;

						insSql.append("INSERT INTO ");
						insSql.append(checkIdentifier(header.getTableName()));
						insSql.append(" (");
						valuesStb.append(" VALUES(");
						// The do-while reads columns.get(0) before testing the size, so the header
						// needs at least one column; columns A and B give INSERT INTO T (A, B)
						// VALUES(?,?).
						do {

							insSql.append(checkIdentifier(header.getColumns().get(i)));
							valuesStb.append("?");
							i++;
							if (i < header.getColumns().size()) {
								insSql.append(", ");
								valuesStb.append(",");
							}
						} while (i < header.getColumns().size());
						insSql.append(")");
						valuesStb.append(")");
						insSql.append(valuesStb);

						PreparedStatement ps = null;
						try {
							ps = connection.prepareStatement(insSql.toString());
							List<PrepareParams> tracertParams = new ArrayList<I18nDDImporter.PrepareParams>();
							// Every inner list runs the same prepared statement once, and clearing
							// parameters keeps a shorter row from reusing the previous row's
							// values. Value c binds to placeholder c + 1, because JDBC parameters
							// start at 1, with the type at the same header position.
							for (List<String> cols : lineList) {
								ps.clearParameters();
								tracertParams.clear();
								for (int c = 0; c < cols.size(); c++) {
									Object objValue = getObjValue(header.getSqlType(c), cols.get(c));
									ps.setObject(c + 1, objValue, header.getSqlType(c));
									tracertParams.add(new PrepareParams(header.getSqlType(c), cols.get(c)));

								}
								// A failed insert is only printed with its SQL and bound
								// type/value pairs, and the loop goes on with the next row.
								try {
									ps.execute();
								} catch (Exception e) {
									StringBuilder errStb = new StringBuilder();
									errStb.append("Erro ao inserir dados na tabela: ");
									errStb.append(header.getTableName());
									errStb.append(" SQL: ");
									errStb.append(insSql.toString());
									errStb.append(" Parametros:");
									for (PrepareParams pp : tracertParams) {
										errStb.append(pp.toString());
									}
									System.out.println(errStb.toString());
									e.printStackTrace();
								}
							}
						} finally {
							EnvironmentUtil.close(ps);
						}

					}
				}
			} finally {
				EnvironmentUtil.close(bf);
			}
		} else {
			throw new IllegalArgumentException(
					"Nome do arquivo ou extensão não está no padrão correto: " + p.pattern());
		}
	}

	/**
	 * Strips the header prefix and lets Gson fill the header by field name, so the rest of the
	 * line must be a JSON object with keys such as tableName, columns and colsType.
	 */
	private I18nDataDictionaryHeader buildHeader(String currentLine) {
		Type headerType = new TypeToken<I18nDataDictionaryHeader>() {
		}.getType();
		String headerContent = currentLine.replace(I18nDataDictionaryHeader.HEADER_LINESTART, "");
		return gson.fromJson(headerContent, headerType);
	}

	private boolean isHeader(String currentLine) {
		return currentLine.startsWith(I18nDataDictionaryHeader.HEADER_LINESTART);
	}

	private String checkIdentifier(String name) {
		if (name == null || !SQL_IDENTIFIER.matcher(name).matches()) {
			throw new IllegalArgumentException(
					"Nome de tabela ou coluna inválido: " + name);
		}
		return name;
	}

	/**
	 * Null stays null, character types keep the text, and numeric types become a BigDecimal, so
	 * "10.5" binds as 10.5. Any other type, or a non-numeric text, throws outside the per-row
	 * catch and ends the import.
	 */
	private Object getObjValue(int sqlType, String value) {
		if (value == null) {
			return null;
		}
		if (sqlType == Types.VARCHAR || sqlType == Types.CHAR || sqlType == Types.NCHAR) {
			return new String(value);
		} else if (sqlType == Types.INTEGER || sqlType == Types.SMALLINT || sqlType == Types.NUMERIC
				|| sqlType == Types.DECIMAL || sqlType == Types.FLOAT || sqlType == Types.DOUBLE) {
			return new BigDecimal(value);
		} else {
			throw new IllegalArgumentException(
					"Tipo de dado não suportado: " + sqlType);
		}
	}

	/**
	 * Used only to list the bound values in the insert error message, as [Tipo: type | Valor:
	 * value] with nulo for null.
	 */
	private class PrepareParams {
		private int type;
		private Object value;

		public PrepareParams(int type, Object value) {
			this.type = type;
			this.value = value;
		}

		@Override
		public String toString() {
			StringBuilder stb = new StringBuilder();
			stb.append("[Tipo: ");
			stb.append(this.type);
			stb.append(" | Valor: ");
			if (this.value != null) {
				stb.append(this.value.toString());
			} else {
				stb.append("nulo");
			}
			stb.append("] ");
			return stb.toString();
		}
	}
}
