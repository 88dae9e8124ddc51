package standin;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * STAND-IN for an Oracle or SQL Server server: an H2 database named by the URL's SID or
 * databaseName, in memory unless the system property standin.db.dir names a folder for H2 files.
 * A new database gets the Oracle dictionary views that the code queries (over
 * INFORMATION_SCHEMA), the procedure STP_EXEC_SQL and then the SQL script named by the system
 * property standin.init.script, run once. Connections take CallableStatement OUT parameters,
 * which H2 lacks: an OUT parameter receives the procedure's result, the rows for type -10 (an
 * Oracle cursor), else the first value. Like a real driver, a CallableStatement refuses a
 * parameter index past the placeholders of its call text.
 */
public final class H2StandIn {

	public static final String PROP_DB_DIR = "standin.db.dir";
	public static final String PROP_INIT_SCRIPT = "standin.init.script";
	private static final int CURSOR = -10;

	private static final String[] DICTIONARY = {
		"CREATE VIEW USER_TABLES AS SELECT TABLE_NAME FROM INFORMATION_SCHEMA.TABLES"
				+ " WHERE TABLE_SCHEMA = CURRENT_SCHEMA AND TABLE_TYPE = 'BASE TABLE'",
		"CREATE VIEW USER_TAB_COLUMNS AS SELECT TABLE_NAME, COLUMN_NAME FROM INFORMATION_SCHEMA.COLUMNS"
				+ " WHERE TABLE_SCHEMA = CURRENT_SCHEMA",
		"CREATE VIEW ALL_TAB_COLUMNS AS SELECT TABLE_NAME, COLUMN_NAME FROM INFORMATION_SCHEMA.COLUMNS"
				+ " WHERE TABLE_SCHEMA <> 'INFORMATION_SCHEMA'",
		"CREATE VIEW USER_CONSTRAINTS AS SELECT CONSTRAINT_NAME, CASE CONSTRAINT_TYPE WHEN 'PRIMARY KEY' THEN 'P'"
				+ " WHEN 'UNIQUE' THEN 'U' WHEN 'FOREIGN KEY' THEN 'R' ELSE 'C' END CONSTRAINT_TYPE, TABLE_NAME"
				+ " FROM INFORMATION_SCHEMA.TABLE_CONSTRAINTS WHERE CONSTRAINT_SCHEMA = CURRENT_SCHEMA",
		"CREATE VIEW USER_INDEXES AS SELECT INDEX_NAME, TABLE_NAME FROM INFORMATION_SCHEMA.INDEXES"
				+ " WHERE INDEX_SCHEMA = CURRENT_SCHEMA",
		"CREATE VIEW USER_VIEWS AS SELECT TABLE_NAME VIEW_NAME FROM INFORMATION_SCHEMA.VIEWS"
				+ " WHERE TABLE_SCHEMA = CURRENT_SCHEMA",
		"CREATE VIEW USER_PROCEDURES AS SELECT ROUTINE_NAME OBJECT_NAME FROM INFORMATION_SCHEMA.ROUTINES"
				+ " WHERE ROUTINE_SCHEMA = CURRENT_SCHEMA",
		"CREATE VIEW USER_TRIGGERS AS SELECT TRIGGER_NAME FROM INFORMATION_SCHEMA.TRIGGERS"
				+ " WHERE TRIGGER_SCHEMA = CURRENT_SCHEMA",
		"CREATE ALIAS STP_EXEC_SQL FOR \"standin.H2StandIn.execSql\"" };

	private static final Pattern CALL = Pattern.compile("\\{\\s*call\\s+([\\w.$#]+).*\\}", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	private static final Set<String> CREATED = new HashSet<String>();

	private H2StandIn() {
	}

	static synchronized Connection connect(String name, String mode, Properties info) throws SQLException {
		String dir = System.getProperty(PROP_DB_DIR);
		String url = dir == null ? "jdbc:h2:mem:" + name + ";DB_CLOSE_DELAY=-1" : "jdbc:h2:" + new File(dir, name).getAbsolutePath();
		boolean create = CREATED.add(url) && (dir == null || !new File(dir, name + ".mv.db").exists());
		Connection conn = new org.h2.Driver().connect(url + ";MODE=" + mode, info);
		if (create) {
			Statement st = conn.createStatement();
			try {
				for (String ddl : DICTIONARY) {
					st.execute(ddl);
				}
				String script = System.getProperty(PROP_INIT_SCRIPT);
				if (script != null) {
					st.execute("RUNSCRIPT FROM '" + new File(script).getAbsolutePath().replace("'", "''") + "'");
				}
			} finally {
				st.close();
			}
		}
		return (Connection) Proxy.newProxyInstance(H2StandIn.class.getClassLoader(), new Class<?>[] { Connection.class },
				new ConnectionHandler(conn));
	}

	/**
	 * The procedure STP_EXEC_SQL: runs the SQL text and returns its rows. H2 first calls it with
	 * no text while it prepares the call: that gets no rows.
	 */
	public static ResultSet execSql(Connection conn, String sql) throws SQLException {
		return sql == null ? new org.h2.tools.SimpleResultSet() : conn.createStatement().executeQuery(sql);
	}

	private static Object invoke(Object target, Method method, Object[] args) throws Throwable {
		try {
			return method.invoke(target, args);
		} catch (InvocationTargetException e) {
			throw e.getTargetException();
		}
	}

	private static class ConnectionHandler implements InvocationHandler {
		private final Connection conn;

		ConnectionHandler(Connection conn) {
			this.conn = conn;
		}

		@Override
		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
			if ("prepareCall".equals(method.getName())) {
				// Only the `{call NAME...}` form is accepted, so `{? = call ...}` and PL/SQL
				// blocks, which the Oracle driver runs, fail here.
				Matcher m = CALL.matcher((String) args[0]);
				if (!m.matches()) {
					throw new SQLException("Chamada não suportada: " + args[0]);
				}
				return Proxy.newProxyInstance(H2StandIn.class.getClassLoader(), new Class<?>[] { CallableStatement.class },
						new CallHandler(conn, m.group(1), ((String) args[0]).replaceAll("[^?]", "").length()));
			}
			return H2StandIn.invoke(conn, method, args);
		}
	}

	/** `{call NAME(?, ...)}`: the IN parameters go to `CALL NAME(...)`, its result to the OUT ones. */
	private static class CallHandler implements InvocationHandler {
		private final Connection conn;
		private final String name;
		private final int placeholders;
		private final Map<Integer, Object> inputs = new TreeMap<Integer, Object>();
		private final Map<Integer, Integer> outTypes = new HashMap<Integer, Integer>();
		private final Map<Integer, Object> outValues = new HashMap<Integer, Object>();
		private PreparedStatement statement;

		CallHandler(Connection conn, String name, int placeholders) {
			this.conn = conn;
			this.name = name;
			this.placeholders = placeholders;
		}

		@Override
		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
			String m = method.getName();
			if ((m.startsWith("set") || "registerOutParameter".equals(m)) && args != null && args[0] instanceof Integer
					&& (Integer) args[0] > placeholders) {
				throw new SQLException("Índice de parâmetro inválido: " + args[0] + " (a chamada tem " + placeholders + ")");
			}
			if (m.startsWith("set") && args != null && args.length >= 2 && args[0] instanceof Integer) {
				inputs.put((Integer) args[0], "setNull".equals(m) ? null : args[1]);
			} else if ("registerOutParameter".equals(m)) {
				outTypes.put((Integer) args[0], (Integer) args[1]);
			} else if ("clearParameters".equals(m)) {
				inputs.clear();
			} else if ("execute".equals(m) && args == null) {
				execute();
				// Returns true whatever the call yields, whereas CallableStatement.execute returns
				// true only when the first result is a ResultSet.
				return Boolean.TRUE;
			} else if ("getObject".equals(m) && args.length == 1 && args[0] instanceof Integer) {
				return outValues.get(args[0]);
			} else if ("close".equals(m)) {
				if (statement != null) {
					statement.close();
				}
			} else {
				// Typed getters such as getString or getInt throw here, unlike a real driver, so
				// OUT values can only be read with getObject(int).
				throw new SQLException("Operação não suportada pelo stand-in: CallableStatement." + m);
			}
			return null;
		}

		private void execute() throws SQLException {
			List<Object> values = new ArrayList<Object>();
			for (Map.Entry<Integer, Object> input : inputs.entrySet()) {
				if (!outTypes.containsKey(input.getKey())) {
					values.add(input.getValue());
				}
			}
			StringBuilder sql = new StringBuilder("CALL ").append(name).append("(");
			for (int i = 0; i < values.size(); i++) {
				sql.append(i > 0 ? ", ?" : "?");
			}
			statement = conn.prepareStatement(sql.append(")").toString());
			for (int i = 0; i < values.size(); i++) {
				statement.setObject(i + 1, values.get(i));
			}
			ResultSet rs = statement.execute() ? statement.getResultSet() : null;
			Object first = null;
			boolean read = false;
			for (Map.Entry<Integer, Integer> out : outTypes.entrySet()) {
				if (out.getValue() == CURSOR) {
					outValues.put(out.getKey(), rs);
				} else {
					if (!read && rs != null && rs.next()) {
						first = rs.getObject(1);
					}
					read = true;
					// Every OUT parameter that is not a cursor gets the same value, the first
					// column of the first row, whereas a real driver fills each one separately;
					// two registered VARCHAR outputs both read that one value.
					outValues.put(out.getKey(), first);
				}
			}
		}
	}
}
