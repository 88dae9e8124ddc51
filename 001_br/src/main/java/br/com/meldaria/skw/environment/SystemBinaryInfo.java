/*
 * Holds a system build's version text, optional numeric version, revision number, build id and
 * build date, and renders them as HTML or as a labeled text block. getContentAsTsiparText writes
 * the labels in the order that TSIPAR_TEXTPATTERN reads them. fromTsiparText can therefore parse
 * that output back when the date is set and the version has the expected form.
 */
package br.com.meldaria.skw.environment;

import br.com.meldaria.skw.environment.servers.Server;
import br.com.meldaria.skw.environment.utils.DefaultMsgHandler;
import br.com.meldaria.skw.environment.utils.EnvironmentUtil;

import com.meldaria.util.StringUtils;

import java.io.File;
import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SystemBinaryInfo {
	/**
	 * With DOTALL, any text may lie between the labeled fields. Group 1 is the whole version,
	 * x.y.z or desenvolvimento followed by b and digits (for example 1.2.3b45), and group 2 is its
	 * part before b. The trailing numeric version, group 6, is optional and null when absent.
	 */
	public static final Pattern TSIPAR_TEXTPATTERN = Pattern.compile(
			"Versão[\\s|\\w|-]+:\\s*((\\d+\\.\\d+\\.\\d+|desenvolvimento)b\\d+).*Nro de Revisão:\\s*(\\d+).*ID da Compilação:\\s*(\\d+).*Data da Compilação:\\s*(\\d{2}/\\d{2}/\\d{4}\\s*\\d{2}:\\d{2}:\\d{2})[\\W]*(?:Nro da versão:\\s*(\\d+\\.\\d+\\.\\d+))?",
			Pattern.DOTALL);
	public static final SimpleDateFormat DATEFORMAT_STD = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

	private String skwVersion;
	private String skwNumericVersion;
	private long revisionNumber;
	private long buildId;
	private Date buildDate;

	public SystemBinaryInfo() {
		this.skwVersion = "";
		this.revisionNumber = 0;
		this.buildId = 0;
	}

	public String getSkwVersion() {
		return skwVersion;
	}

	public void setSkwVersion(String skwVersion) {
		this.skwVersion = skwVersion;
	}

	public String getSkwNumericVersion() {
		return skwNumericVersion;
	}

	public void setSkwNumericVersion(String skwNumericVersion) {
		this.skwNumericVersion = skwNumericVersion;
	}

	public long getRevisionNumber() {
		return revisionNumber;
	}

	public void setRevisionNumber(long revionNumber) {
		this.revisionNumber = revionNumber;
	}

	public long getBuildId() {
		return buildId;
	}

	public void setBuildId(long buildId) {
		this.buildId = buildId;
	}

	public Date getBuildDate() {
		return buildDate;
	}

	public void setBuildDate(Date dtBuild) {
		this.buildDate = dtBuild;
	}

	/**
	 * The numeric version is shown in parentheses only for development versions, as in
	 * desenvolvimentob1550 (1.2.3); a null date leaves its label empty.
	 */
	public String getConentAsHtml() {
		StringBuilder stb = new StringBuilder();
		stb.append("<b>Versão sistema: </b>");
		stb.append(StringUtils.getNullAsEmpty(skwVersion));
		if (this.skwNumericVersion != null && skwVersion.startsWith("desenvolvimento")) {
			stb.append(" (").append(skwNumericVersion).append(")");
		}
		stb.append("<br/><b>Nro de Revisão: </b>");
		stb.append(revisionNumber);
		stb.append("<br/><b>ID da Compilação: </b>");
		stb.append(buildId);
		stb.append("<br/><b>Data da Compilação: </b>");
		if (buildDate != null) {
			stb.append(DATEFORMAT_STD.format(buildDate));
		}
		return stb.toString();
	}

	/**
	 * The numeric version line goes last, after the date, where the pattern's optional group
	 * expects it; without a date the text no longer matches.
	 */
	public String getContentAsTsiparText() {
		StringBuilder stb = new StringBuilder();
		stb.append("Versão sistema: ");
		stb.append(skwVersion);
		stb.append("\nNro de Revisão: ");
		stb.append(revisionNumber);
		stb.append("\nID da Compilação: ");
		stb.append(buildId);
		stb.append("\nData da Compilação: ");
		if (buildDate != null) {
			stb.append(DATEFORMAT_STD.format(buildDate));
		}
		if (this.skwNumericVersion != null) {
			stb.append("\nNro da versão: ").append(this.skwNumericVersion);
		}
		return stb.toString();
	}

	/**
	 * Null input or text without a match gives null. find lets the block sit inside larger text,
	 * and digit runs too long for a long throw NumberFormatException.
	 */
	public static SystemBinaryInfo fromTsiparText(String tsiparSkwBinTextParam) throws Exception {
		if (tsiparSkwBinTextParam == null)
			return null;
		Matcher m = TSIPAR_TEXTPATTERN.matcher(tsiparSkwBinTextParam);
		SystemBinaryInfo skwBinaryInfo = null;
		if (m.find()) {
			skwBinaryInfo = new SystemBinaryInfo();
			skwBinaryInfo.skwVersion = m.group(1);
			skwBinaryInfo.revisionNumber = Long.parseLong(m.group(3));
			skwBinaryInfo.buildId = Long.parseLong(m.group(4));
			skwBinaryInfo.buildDate = SystemBinaryInfo.DATEFORMAT_STD.parse(m.group(5));
			try {
				skwBinaryInfo.skwNumericVersion = m.group(6);
			} catch (Exception e) {
			}
		}
		return skwBinaryInfo;
	}

	public static void main(final String... args) throws Exception {

		Server server = Server.instance(new File("D:/SK-JAVA/AS/jbossAS-405"));
		server.loadDataSource(new DefaultMsgHandler());
		Connection c = null;
		try {
			c = server.getDataSource().getConnection();
			SystemBinaryInfo binInfo = EnvironmentUtil.getSystemBinaryInfo(c);
			System.out.println(binInfo.getSkwVersion());
			System.out.println(binInfo.getSkwNumericVersion());
		} finally {
			EnvironmentUtil.close(c);
		}
	}
}
