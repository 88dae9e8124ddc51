/*
 * SQL string helpers: IN/NOT IN predicates built from placeholders or inlined values and split
 * into OR-joined groups, a parameterized query run through a stored-procedure wrapper, batched
 * statement execution with a caller-supplied binder, and small alias and AND/OR joining helpers.
 * The shorter overloads only fill in defaults and funnel into the full-argument buildINClause and
 * buildINClauseByValues, so changes to the output format belong in those two. The class holds no
 * state and cannot be instantiated.
 */
package com.meldaria.util;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Iterator;

public class SQLUtils {

    public final static int IN_CLAUSE_MAX_PARAMS = 1000;

    private SQLUtils() {
    }

    public static String buildINClause(String fieldName, int totalPlaceholders) {
        return buildINClause(fieldName, totalPlaceholders, IN_CLAUSE_MAX_PARAMS);
    }

    public static String buildINClause(String fieldName, int totalPlaceholders, int placeholdersPerClause) {
        return buildINClause(fieldName, totalPlaceholders, placeholdersPerClause, false);
    }

    public static String buildINClause(String fieldName, int totalPlaceholders, int placeholdersPerClause, boolean namedParams) {
        StringBuilder clausule = new StringBuilder(4 * totalPlaceholders);
        // Ceiling division gives the number of groups, never below one: 5 placeholders at 2 per
        // group gives (5+1)/2 = 3 groups holding 2, 2 and 1, producing ' (f IN (?,?) OR f IN (?,?)
        // OR f IN (?)) '.
        int clauseNumber = Math.max(1, (totalPlaceholders + placeholdersPerClause - 1) / placeholdersPerClause);
        clausule.append(" (");
        // j is not restarted per group, so named placeholders run :P0, :P1, ... across the whole
        // predicate.
        int j = 0;
        for (int i = 0; i < clauseNumber; i++) {
            clausule.append(fieldName).append(" IN (");
            int jFin = (i + 1) * placeholdersPerClause;
            for (; j < jFin && j < totalPlaceholders; j++) {
                if (namedParams) {
                    clausule.append(":P").append(j).append(",");
                } else {
                    clausule.append("?,");
                }
            }
            clausule.setLength(clausule.length() - 1);
            clausule.append(")");
            if (i < clauseNumber - 1) {
                clausule.append(" OR ");
            }
        }
        clausule.append(") ");
        return clausule.toString();
    }

    public static String buildINClauseByValuesWithQuotes(String fieldName, String commaSeparatedValues) {
        return buildINClauseByValues(fieldName, StringUtils.commaSeparetedToCollection(commaSeparatedValues), IN_CLAUSE_MAX_PARAMS, true);
    }

    public static String buildINClauseByValuesWithQuotes(String fieldName, Collection values) {
        return buildINClauseByValues(fieldName, values, IN_CLAUSE_MAX_PARAMS, true);
    }

    public static String buildINClauseByValuesWithQuotes(String fieldName, Collection values, int valuesPerClause) {
        return buildINClauseByValues(fieldName, values, valuesPerClause, true);
    }

    public static String buildINClauseByValues(String fieldName, Collection values, int valuesPerClause, boolean addSimpleQuotes) {
        return buildINClauseByValues(fieldName, values, valuesPerClause, addSimpleQuotes, false);
    }

    public static String buildINClauseByValues(String fieldName, Collection values, int valuesPerClause, boolean addSimpleQuotes, boolean useNotIn) {
        return buildINClauseByValues(fieldName, values, valuesPerClause, addSimpleQuotes, useNotIn, false);
    }

    /**
     * Inlines the values: the optional NOT prefixes the whole parenthesized group, and
     * ignoreFieldName leaves out only the leading field name and its wrapping parentheses, not the
     * field name repeated in later OR groups. An empty collection yields an empty list, such as
     * '(f IN ())'.
     */
    public static String buildINClauseByValues(String fieldName, Collection values, int valuesPerClause, boolean addSimpleQuotes, boolean useNotIn, boolean ignoreFieldName) {
        StringBuffer inBuff = new StringBuffer();

        inBuff.append(useNotIn ? " NOT" : "");

        if (!ignoreFieldName) {
            inBuff.append("(").append(fieldName);
        }

        inBuff.append(" IN (");
        int i = 1;
        for (Object value : values) {
            // A new OR group starts whenever the 1-based counter i is a multiple of
            // valuesPerClause; with 3 per group and values a, b, c, d the output is '(f IN (a, b)
            // OR f IN (c, d))', since the switch happens on the value numbered 3.
            if (i > valuesPerClause - 1 && (i % valuesPerClause) == 0) {
                inBuff.append(") OR ").append(fieldName).append(" IN (");
            } else if (i > 1) {
                inBuff.append(", ");
            }
            if (addSimpleQuotes) {
                inBuff.append("'");
                // Single quotes inside a value are doubled, so O'Neil becomes 'O''Neil'; values go
                // through String.valueOf, so null is written as 'null'.
                inBuff.append(String.valueOf(value).replace("'", "''"));
                inBuff.append("'");
            } else {
                inBuff.append(value);
            }
            i++;
        }

        if(!ignoreFieldName) {
            inBuff.append(")");
        }

        inBuff.append(")");

        return inBuff.toString();
    }

    public static String buildINClauseByValues(String fieldName, String commaSeparatedValues){
    	return buildINClauseByValues(fieldName, StringUtils.commaSeparetedToCollection(commaSeparatedValues));
    }
    
    public static String buildINClauseByValues(String fieldName, Collection values) {
        return buildINClauseByValues(fieldName, values, IN_CLAUSE_MAX_PARAMS, false);
    }

    public static String buildNOTINClauseByValues(String fieldName, String commaSeparatedValues){
    	return buildNOTINClauseByValues(fieldName, StringUtils.commaSeparetedToCollection(commaSeparatedValues));	
    }

    public static String buildNOTINClauseByValues(String fieldName, Collection values) {
        return buildINClauseByValues(fieldName, values, IN_CLAUSE_MAX_PARAMS, false, true);
    }
    
    /**
     * Runs query through the Stp_Exec_Sql procedure: for each parameter, '?' is passed to
     * StringUtils.replaceString with a subselect reading that parameter's DBPARAM_i row for this
     * execution from EXECPARAMS, and the value itself is stored with addDBInputParameter. The
     * rewritten text and a cursor output are then handed to the procedure, and its cursor comes
     * back as a ResultSet. params is iterated directly, so it must not be null.
     */
    public static ResultSet executeDynamicQuery(Connection connection, StringBuffer query, Object[] params) throws Exception {
    	ProcedureCaller caller = new ProcedureCaller("Stp_Exec_Sql");
		int i = 0;
		for(Object param: params) {
			
			String paramName = "DBPARAM_"+i;
			// Text is the fallback: BigDecimal reads NUMDEC with type F, Timestamp reads DTA with
			// type D, and anything else, null included, reads TEXTO with type S.
			String type = "S";
			String funcName = String.format("(SELECT TEXTO FROM  EXECPARAMS WHERE IDSESSAO = '%s' AND SEQUENCIA = 0 AND NOME =  '%s') ", caller.getExecutionID(), paramName);
			if(param instanceof BigDecimal) {
				funcName = String.format("(SELECT NUMDEC FROM  EXECPARAMS WHERE IDSESSAO = '%s' AND SEQUENCIA = 0 AND NOME =  '%s') ", caller.getExecutionID(), paramName);
				type = "F";
			} else if(param instanceof Timestamp) {
				funcName = String.format("(SELECT DTA FROM  EXECPARAMS WHERE IDSESSAO = '%s' AND SEQUENCIA = 0 AND NOME =  '%s') ", caller.getExecutionID(), paramName);
				type = "D";
			} 
			
			StringUtils.replaceString("?", funcName, query, false);
			caller.addDBInputParameter(connection, type, paramName, param);
			i++;
		}
		caller.addInputParameter(query.toString());
		// -10: cursor output type
		caller.addOutputParameter(-10, "result");
		caller.execute(connection);
		
		return caller.resultAsResultSet("result");
    }

    /**
     * Binds each element through paramSetter and adds it to the batch, running executeBatch every
     * time batchMaxSize entries have accumulated and once more at the end; with 5 elements and a
     * size of 2 the batches hold 2, 2 and 1. The final call runs even when nothing is left over.
     */
    public static void executeBatchUpdateByValues(PreparedStatement pstm, Iterable iterable, int batchMaxSize, ParameterSetter paramSetter) throws Exception {
        int batchCount = 0;
        Iterator ite = iterable.iterator();
        while(ite.hasNext()) {
            batchCount++;
            paramSetter.setParameters(pstm, ite.next());
            pstm.addBatch();
            if(batchCount >= batchMaxSize){
                pstm.executeBatch();
                batchCount = 0;
            }
        }
        pstm.executeBatch();
    }

    /**
     * Strips everything up to and including the first dot, so 't.col' becomes 'col' and 'a.b.c'
     * becomes 'b.c'; null, one-character and dot-free strings are returned unchanged.
     */
    public static String removeAlias(String column) {
        if(column != null && column.length() >= 2){
            int idx = column.indexOf(".");
            if(idx > -1){
                return column.substring(idx+1,column.length());
            }
        }
        return column;
    }

    /**
     * Adds the connector only after existing text, so the first condition is not preceded by OR;
     * appendAnd follows the same rule.
     */
    public static StringBuilder appendOr(StringBuilder sqlBuilder){
        if (sqlBuilder != null && !StringUtils.isEmpty(sqlBuilder.toString())){
            sqlBuilder.append(" OR ");
        }
        return sqlBuilder;
    }

    public static String appendOr(String sql){
        if (!StringUtils.isEmpty(sql)){
            sql += " OR ";
        }
        return sql;
    }

    public static StringBuilder appendAnd(StringBuilder sqlBuilder){
        if (sqlBuilder != null && !StringUtils.isEmpty(sqlBuilder.toString())){
            sqlBuilder.append(" AND ");
        }
        return sqlBuilder;
    }

    public static String appendAnd(String sql){
        if (!StringUtils.isEmpty(sql)){
            sql += " AND ";
        }
        return sql;
    }


    /**
     * Callback that executeBatchUpdateByValues uses to bind one iterated element onto the
     * statement before addBatch.
     */
    public interface ParameterSetter{
        void setParameters(PreparedStatement stmt, Object object) throws Exception;
    }

}
