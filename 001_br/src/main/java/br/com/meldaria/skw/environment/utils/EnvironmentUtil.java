package br.com.meldaria.skw.environment.utils;

import br.com.meldaria.skw.environment.SystemBinaryInfo;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.regex.Pattern;

public class EnvironmentUtil {

	public static final SimpleDateFormat DATEFORMAT_STD = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

	/** O .ear de um pacote do sistema: o nome começa pelo do sistema, MeldariaW, em qualquer caixa. */
	public static final Pattern SYSTEM_EAR_PATTERN = Pattern.compile("^meldariaw.*\\.ear$", Pattern.CASE_INSENSITIVE);

	/** Chave do parâmetro (TSIPAR) com as informações do binário instalado. */
	public static final String TSIPAR_BINARY_INFO = "SKWBINARYINFO";

	private EnvironmentUtil() {
	}

	public static void close(AutoCloseable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (Exception e) {
			}
		}
	}

	public static String getSO() {
		return System.getProperty("os.name");
	}

	/**
	 * Compara numericamente, parte a parte; com pattern, as duas são lidas por ele antes.
	 */
	public static int compareVersion(String version1, String version2, VersionPattern pattern) {
		if (pattern != null) {
			version1 = pattern.parse(version1);
			version2 = pattern.parse(version2);
		}
		String[] parts1 = version1.split("\\.");
		String[] parts2 = version2.split("\\.");
		for (int i = 0; i < Math.max(parts1.length, parts2.length); i++) {
			int result = Long.compare(i < parts1.length ? Long.parseLong(parts1[i]) : 0, i < parts2.length ? Long.parseLong(parts2[i]) : 0);
			if (result != 0) {
				return result;
			}
		}
		return 0;
	}

	/** TSIPAR.INTEIRO de VERSAOATUALDB; zero sem o parâmetro. */
	public static BigDecimal getMGEDBScriptVersion(Connection conn) throws Exception {
		PreparedStatement ps = conn.prepareStatement("SELECT INTEIRO FROM TSIPAR WHERE CHAVE = ?");
		try {
			ps.setString(1, "VERSAOATUALDB");
			ResultSet rs = ps.executeQuery();
			BigDecimal version = rs.next() ? rs.getBigDecimal(1) : null;
			return version == null ? BigDecimal.ZERO : version;
		} finally {
			close(ps);
		}
	}

	public static SystemBinaryInfo getSystemBinaryInfo(Connection conn) throws Exception {
		PreparedStatement ps = conn.prepareStatement("SELECT TEXTO FROM TSIPAR WHERE CHAVE = ?");
		try {
			ps.setString(1, TSIPAR_BINARY_INFO);
			ResultSet rs = ps.executeQuery();
			return SystemBinaryInfo.fromTsiparText(rs.next() ? rs.getString(1) : null);
		} finally {
			close(ps);
		}
	}
}
