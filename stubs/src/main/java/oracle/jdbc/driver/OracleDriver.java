package oracle.jdbc.driver;

import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.StandInDriver;

/**
 * STAND-IN for the Oracle JDBC driver: jdbc:oracle:thin:@host:port:SID (or a RAC description
 * with SERVICE_NAME or SID) opens the H2 database named SID in MODE=Oracle.
 */
public class OracleDriver extends StandInDriver {

	private static final Pattern RAC_NAME = Pattern.compile("(?:SERVICE_NAME|SID)\\s*=\\s*([\\w.]+)", Pattern.CASE_INSENSITIVE);

	static {
		try {
			DriverManager.registerDriver(new OracleDriver());
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
	}

	public OracleDriver() {
		super("jdbc:oracle:thin:@", "Oracle");
	}

	@Override
	protected String databaseName(String url) throws SQLException {
		Matcher m = RAC_NAME.matcher(url);
		if (m.find()) {
			return m.group(1);
		}
		String[] parts = url.substring(url.indexOf('@') + 1).split(":");
		if (parts.length != 3) {
			throw new SQLException("URL Oracle inválida: " + url);
		}
		return parts[2];
	}
}
