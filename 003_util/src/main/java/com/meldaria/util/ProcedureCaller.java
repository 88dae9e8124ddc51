/*
 * Builds and runs a JDBC stored-procedure call with positional input and registered output
 * parameters, and separately writes named values into EXECPARAMS under a random execution id. Each
 * output's call position is fixed when it is added, so inputs and outputs must be added in the
 * order the procedure declares them. execute builds one placeholder per parameter, binds inputs
 * into the positions outputs did not take, runs the call and stores each output value by name for
 * resultAsResultSet.
 */
package com.meldaria.util;

import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Chama uma procedure com parâmetros de entrada e de saída. Os parâmetros gravados em EXECPARAMS
 * ficam sob o id desta execução.
 */
public class ProcedureCaller {

	private String procedureName;
	/**
	 * A UUID with its hyphens removed, 32 hex characters, created per instance so EXECPARAMS rows
	 * of different callers get different IDSESSAO values.
	 */
	private String executionID = UUID.randomUUID().toString().replace("-", "");
	private List<Object> inputs = new ArrayList<Object>();
	/**
	 * Keyed by 1-based call position; outputNames uses the same keys.
	 */
	private Map<Integer, Integer> outputTypes = new HashMap<Integer, Integer>();
	private Map<Integer, String> outputNames = new HashMap<Integer, String>();
	private Map<String, Object> outputValues = new HashMap<String, Object>();

	public ProcedureCaller(String procedureName) {
		this.procedureName = procedureName;
	}

	public String getExecutionID() {
		return executionID;
	}

	/**
	 * type: "S" texto, "F" número, "D" data.
	 */
	public void addDBInputParameter(Connection connection, String type, String name, Object value) throws Exception {
		// Any type other than "F" or "D", including null, writes to TEXTO.
		String column = "F".equals(type) ? "NUMDEC" : "D".equals(type) ? "DTA" : "TEXTO";
		PreparedStatement ps = connection.prepareStatement(
				"INSERT INTO EXECPARAMS (IDSESSAO, SEQUENCIA, NOME, " + column + ") VALUES (?, 0, ?, ?)");
		try {
			ps.setString(1, executionID);
			ps.setString(2, name);
			if ("F".equals(type)) {
				// The value must already be a BigDecimal for "F" and a Timestamp for "D",
				// otherwise the cast throws ClassCastException.
				ps.setBigDecimal(3, (BigDecimal) value);
			} else if ("D".equals(type)) {
				ps.setTimestamp(3, (Timestamp) value);
			} else {
				ps.setString(3, value == null ? null : value.toString());
			}
			ps.executeUpdate();
		} finally {
			// The statement is closed whether or not the insert succeeds.
			ps.close();
		}
	}

	public void addInputParameter(Object value) {
		inputs.add(value);
	}

	public void addOutputParameter(int sqlType, String name) {
		// Position is the count added so far plus one: with two inputs and no outputs the output
		// takes position 3, and an input added afterwards fills position 4 at execute time.
		int index = inputs.size() + outputTypes.size() + 1;
		outputTypes.put(index, sqlType);
		outputNames.put(index, name);
	}

	/**
	 * A instrução fica aberta: um cursor de saída é lido depois desta chamada.
	 */
	public void execute(Connection connection) throws Exception {
		int count = inputs.size() + outputTypes.size();
		StringBuilder call = new StringBuilder("{call ").append(procedureName).append("(");
		for (int i = 1; i <= count; i++) {
			// For three parameters this yields {call NAME(?, ?, ?)}; with none it is {call
			// NAME()}.
			call.append(i > 1 ? ", ?" : "?");
		}
		call.append(")}");
		CallableStatement cstmt = connection.prepareCall(call.toString());
		// index walks the inputs list apart from the position i, so inputs fill the positions not
		// held by outputs in the order they were added.
		int index = 1;
		for (int i = 1; i <= count; i++) {
			if (outputTypes.containsKey(i)) {
				cstmt.registerOutParameter(i, outputTypes.get(i));
			} else {
				cstmt.setObject(i, inputs.get(index - 1));
				index++;
			}
		}
		cstmt.execute();
		// Each output is copied under its name; two outputs added with the same name leave only
		// the value read last.
		for (Map.Entry<Integer, String> output : outputNames.entrySet()) {
			outputValues.put(output.getValue(), cstmt.getObject(output.getKey()));
		}
	}

	public ResultSet resultAsResultSet(String name) {
		// Null when no output has this name; a value that is not a ResultSet makes the cast throw
		// ClassCastException.
		return (ResultSet) outputValues.get(name);
	}
}
