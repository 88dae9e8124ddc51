/*
 * Describes one table in the import file: its name, ordered column names, SQL type codes at
 * matching positions, and a set of primary-key column indexes. The importer builds it with Gson
 * from the text after HEADER_LINESTART.
 */
package com.meldaria.util.expi18n;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class I18nDataDictionaryHeader {
	public static final String HEADER_LINESTART = "//TABLE_HEADER_DD18N";
	private String tableName;
	private Set<Integer> pkColumns;
	private List<String> columns;
	private List<Integer> colsType;

	public I18nDataDictionaryHeader(String tableName) {
		this.tableName = tableName;
		this.pkColumns = new HashSet<Integer>();
		this.columns = new ArrayList<String>();
		this.colsType = new ArrayList<Integer>();
	}


	/**
	 * List.add(index, …) shifts later entries right, and index must not exceed the current size.
	 */
	public void addColumn(int index, String columnName) {
		this.columns.add(index, columnName);
	}
	
	public void addColumnType(int index, int type) {
		this.colsType.add(index, type);
	}
	
	/**
	 * Returns the java.sql.Types code stored at the same position as the column.
	 */
	public int getSqlType(int typeIndex) {
		return this.colsType.get(typeIndex);
	}
	
	public void addPk(int columnIndex) {
		this.pkColumns.add(columnIndex);
	}
	
	public String getTableName() {
		return tableName;
	}

	public Set<Integer> getPkColumns() {
		return pkColumns;
	}

	public List<String> getColumns() {
		return columns;
	}

	public void setColumns(List<String> columns) {
		this.columns = columns;
	}
	
}
