/*
 * Loads table data from a text file into the database through JDBC. The file is read line by line:
 * a line starting with the header marker holds a JSON table header, and any other line holds a
 * JSON array of rows. Each header line empties its table, and each later data line builds a
 * parameterized INSERT over all of that header's columns. The INSERT is then run once per row,
 * with each string converted by the header's SQL type code. A data line must come after a header,
 * since the header supplies the table and columns.
 */
package com.meldaria.util.expi18n;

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
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class I18nDDImporter {
	
	private File toImportFile;
	private Connection connection;
	private Gson gson;
	
	/**
	 * Loads the Oracle driver and turns auto-commit off, so the single commit in execute covers
	 * every delete and insert.
	 */
	public static void main(String args[]) throws Exception {
		Class.forName("oracle.jdbc.driver.OracleDriver");
		String stringJdbc = "jdbc:oracle:thin:@192.168.0.210:1521:ORCL";
		Connection conn = DriverManager.getConnection(stringJdbc, "TESTEJAVA", "<DB_PASSWORD>");
		// execute commits once, at the end.
		conn.setAutoCommit(false);
		
		File file = new File("D:\\temp\\exp\\sankhya-w.DDi18n");
		
		I18nDDImporter imp = new I18nDDImporter(file, conn);
		
		imp.execute();
	}
	
	public I18nDDImporter(File toImportFile, Connection connection) {
		this.toImportFile = toImportFile;
		this.connection = connection;
		gson = new Gson();
	}
	
	/**
	 * Commits only if the whole file is processed without an exception escaping; rows whose insert
	 * failed are skipped, not retried.
	 */
	public void execute() throws Exception {
		if (toImportFile.exists() == false) {
			throw new IllegalStateException("Arquivo para importação: " + toImportFile.getAbsolutePath() + " não encontrado");
		}
		FileReader fReader = new FileReader(toImportFile);
		BufferedReader bf = new BufferedReader(fReader);
		String curLine = null;
		I18nDataDictionaryHeader header = null;
		Statement st = this.connection.createStatement();
	
		StringBuilder insSql = new StringBuilder(); 
		StringBuilder valuesStb = new StringBuilder();
		
		try {
			while ((curLine = bf.readLine()) != null) {
				if (isHeader(curLine)) {
					header = buildHeader(curLine);
					// The DELETE runs before that table's data lines, so the file's rows replace
					// the table content; sqlName checks the name because it is concatenated into
					// SQL.
					st.execute("DELETE " + sqlName(header.getTableName()));
				} else {
					//Conversão dos dados
					Type lineListType = new TypeToken<Collection<List<String>>>(){}.getType();
					// A data line such as [["1","abc"],["2",null]] yields two rows, each a list of
					// column values in header order.
					Collection<List<String>> lineList = gson.fromJson(curLine, lineListType);
					insSql.setLength(0);
					valuesStb.setLength(0);
					insSql.append("INSERT INTO ");
					insSql.append(sqlName(header.getTableName()));
					insSql.append(" (");
				
					valuesStb.append(" VALUES(");
					int i = 0;				
					// The do-while always emits the first column, so a header with no columns
					// fails on get(0); columns A and B give "INSERT INTO T (A, B) VALUES(?,?)".
					do { 
						insSql.append(sqlName(header.getColumns().get(i)));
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

					// One statement is prepared per data line and reused for each of its rows.
					PreparedStatement ps = this.connection.prepareStatement(insSql.toString());
					List<PrepareParams> tracertParams = new ArrayList<PrepareParams>();
					try {
						for (List<String> cols : lineList) {
							ps.clearParameters();
							tracertParams.clear();
							// Values bind by position, with JDBC index c + 1 since parameters are
							// 1-based, so row order must match the header's column and type order.
							for (int c = 0; c < cols.size(); c++) {
								Object objValue = getObjValue(header.getSqlType(c), cols.get(c));
								ps.setObject(c + 1, objValue, header.getSqlType(c));
								tracertParams.add(new PrepareParams(header.getSqlType(c), cols.get(c)));
							}
							// A failing row is printed with its SQL and parameters and the loop
							// continues, so the remaining rows are still inserted.
							try {
								ps.execute();
							} catch (Exception e) {
								StringBuilder errStb = new StringBuilder();
								errStb.append("Erro ao inserir dados na tabela: ");
								errStb.append(header.getTableName());
								errStb.append(" SQL: ");
								errStb.append(insSql.toString());
								errStb.append(" Parametros: ");
								for (PrepareParams p : tracertParams) {
									errStb.append(p.toString());
								}
								System.out.println(errStb.toString());
								e.printStackTrace();
							}
						}
					} finally {
						ps.close();
					}
				}			
			}	
		} finally {
			st.close();
			bf.close();
		}
		this.connection.commit();
	}

	private I18nDataDictionaryHeader buildHeader(String currentLine) {
		Type headerType = new TypeToken<I18nDataDictionaryHeader>(){}.getType();
		// Removes every occurrence of the marker, not just the prefix, and parses the remainder as
		// a header object.
		String headerContent = currentLine.replace(I18nDataDictionaryHeader.HEADER_LINESTART, "");
		return gson.fromJson(headerContent, headerType);
	}

	private String sqlName(String name) {
		// Allows a letter-led identifier with an optional schema prefix, such as "SCHEMA.TAB_1";
		// null, spaces or quotes are rejected.
		if (name == null || !name.matches("[A-Za-z][A-Za-z0-9_$#]*(\\.[A-Za-z][A-Za-z0-9_$#]*)?")) {
			throw new IllegalArgumentException("Nome inválido no arquivo de importação: " + name);
		}
		return name;
	}

	private boolean isHeader(String currentLine) {
		return currentLine.startsWith(I18nDataDictionaryHeader.HEADER_LINESTART);		
	}
	
	/**
	 * Null stays null, character types stay strings, and numeric types become BigDecimal ("12.50"
	 * gives 12.50); any other type code throws and stops the import.
	 */
	private Object getObjValue(int sqlType, String value) {
		if (value == null) {
			return null;
		}
		if (sqlType == Types.CHAR || sqlType == Types.VARCHAR || sqlType == Types.NCHAR) {
			return new String(value);
		} else if (sqlType == Types.DECIMAL || sqlType == Types.INTEGER || sqlType == Types.SMALLINT || sqlType == Types.NUMERIC || sqlType == Types.FLOAT || sqlType == Types.DOUBLE) {
			return new BigDecimal(value);
		} else {
			throw new IllegalArgumentException("Tipo de dado não suportado: " + sqlType);
		}
	}

	/**
	 * Keeps each bound value's type and raw text only for the error message.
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
			stb.append(type);
			stb.append(" | Valor: ");
			stb.append(value != null ? value.toString() : "nulo");
			stb.append("] ");
			return stb.toString();
		}
	}
}
