/*
 * Describes one table section of the import file: the table name, the column names in order, a
 * parallel list of java.sql.Types codes where entry i types column i, and a set of primary-key
 * column indexes. Gson fills these fields by name when a header line is parsed.
 */
package br.com.meldaria.skw.environment;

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

	public I18nDataDictionaryHeader(final String tableName) {
		this.tableName = tableName;
		this.pkColumns = new HashSet<Integer>();
		this.columns = new ArrayList<String>();
		this.colsType = new ArrayList<Integer>();
	}

	/**
	 * List.add with an index shifts the later entries, so the index must lie between 0 and the
	 * current size.
	 */
	public void addColumn(int index, String columnName) {
		this.columns.add(index, columnName);
	}

	public void addColumnType(int index, int type) {
		this.colsType.add(index, type);
	}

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
