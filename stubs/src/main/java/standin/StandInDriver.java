package standin;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * STAND-IN: base of the stand-in JDBC drivers for Oracle and SQL Server. It accepts a vendor's URL
 * form, ignores host and port (no address is contacted) and opens the H2 database named by the
 * URL, in the vendor's H2 compatibility mode. See H2StandIn for the system properties.
 */
public abstract class StandInDriver implements Driver {

	private final String prefix;
	private final String mode;

	protected StandInDriver(String prefix, String mode) {
		this.prefix = prefix;
		this.mode = mode;
	}

	/** The database name that the URL gives (SID or databaseName). */
	protected abstract String databaseName(String url) throws SQLException;

	@Override
	public Connection connect(String url, Properties info) throws SQLException {
		if (!acceptsURL(url)) {
			return null;
		}
		return H2StandIn.connect(databaseName(url), mode, info);
	}

	@Override
	public boolean acceptsURL(String url) {
		return url != null && url.startsWith(prefix);
	}

	@Override
	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
		return new DriverPropertyInfo[0];
	}

	@Override
	public int getMajorVersion() {
		return 1;
	}

	@Override
	public int getMinorVersion() {
		return 0;
	}

	@Override
	public boolean jdbcCompliant() {
		return false;
	}

	@Override
	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}

	/** The value of a ";name=value" URL parameter, any case. */
	protected static String parameter(String url, String name) throws SQLException {
		for (String part : url.split(";")) {
			int eq = part.indexOf('=');
			if (eq > 0 && part.substring(0, eq).trim().equalsIgnoreCase(name)) {
				return part.substring(eq + 1).trim();
			}
		}
		throw new SQLException("URL sem " + name + ": " + url);
	}
}
