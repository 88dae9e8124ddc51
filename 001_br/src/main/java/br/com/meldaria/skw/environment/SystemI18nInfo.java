/*
 * Holds a translation package's version text, locale, revision number, build id and build date,
 * with the same text and HTML renderings as the binary build info. The text form lists version,
 * locale, revision, build id and date in a fixed order. main builds a sample, writes it as text
 * and parses it back.
 */
package br.com.meldaria.skw.environment;

import com.meldaria.util.StringUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SystemI18nInfo {
	/**
	 * Without DOTALL, only whitespace, newlines included, may separate the fields, and they must
	 * come in exactly this order. The date is required, and the locale class takes letters,
	 * digits, underscores and |, so EN_US matches.
	 */
	public static final Pattern TSIPAR_TEXTPATTERN = Pattern.compile(
			"Versão [\\w|-]+:\\s*((\\d+\\.\\d+\\.\\d+|desenvolvimento)b\\d+)\\s*Locale:\\s*([\\d|\\w]+)\\s*Nro de Revisão:\\s*(\\d+)\\s*ID da Compilação:\\s*(\\d+)\\s*Data da Compilação:\\s*(\\d{2}/\\d{2}/\\d{4}\\s*\\d{2}:\\d{2}:\\d{2})",
			Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);

	public static final SimpleDateFormat DATEFORMAT_STD = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

	private String skwVersion;
	private long revionNumber;
	private long buildId;
	private Date buildDate;
	private String locale;

	public SystemI18nInfo() {
		this.skwVersion = "";
	}

	public String getLocale() {
		return locale;
	}

	public void setLocale(String locale) {
		this.locale = locale;
	}

	public String getSkwVersion() {
		return skwVersion;
	}

	public void setSkwVersion(String skwVersion) {
		this.skwVersion = skwVersion;
	}

	public long getRevionNumber() {
		return revionNumber;
	}

	public void setRevionNumber(long revionNumber) {
		this.revionNumber = revionNumber;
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
	 * An unset locale is appended as the text null, and an unset date leaves its label empty.
	 */
	public String getConentAsHtml() {
		StringBuilder stb = new StringBuilder();
		stb.append("<b>Versão sistema: </b>");
		stb.append(StringUtils.getNullAsEmpty(skwVersion));
		stb.append("<br/><b>Locale: </b>");
		stb.append(locale);
		stb.append("<br/><b>Nro de Revisão: </b>");
		stb.append(revionNumber);
		stb.append("<br/><b>ID da Compilação: </b>");
		stb.append(buildId);
		stb.append("<br/><b>Data da Compilação: </b>");
		if (buildDate != null) {
			stb.append(DATEFORMAT_STD.format(buildDate));
		}
		return stb.toString();
	}

	/**
	 * The locale must be set, since it is upper-cased here; a null date leaves out the date the
	 * pattern requires, so the text would not parse back.
	 */
	public String getContentAsTsiparText() {
		StringBuilder stb = new StringBuilder();
		stb.append("Versão sistema: ");
		stb.append(skwVersion);
		stb.append("\nLocale: ");
		stb.append(locale.toUpperCase());
		stb.append("\nNro de Revisão: ");
		stb.append(revionNumber);
		stb.append("\nID da Compilação: ");
		stb.append(buildId);
		stb.append("\nData da Compilação: ");
		if (buildDate != null) {
			stb.append(DATEFORMAT_STD.format(buildDate));
		}
		return stb.toString();
	}

	/**
	 * The input must not be null, and text that does not match returns null. The whole version,
	 * group 1, is kept, so "desenvolvimentob1550" and "1.2.3b45" read back as written.
	 */
	public static SystemI18nInfo fromTsiparText(String tsiparSkwBinTextParam) throws Exception {
		Matcher m = TSIPAR_TEXTPATTERN.matcher(tsiparSkwBinTextParam);
		SystemI18nInfo systemI8nInfo = null;
		if (m.find()) {
			systemI8nInfo = new SystemI18nInfo();
			systemI8nInfo.skwVersion = m.group(1);
			// The locale is stored as matched, not upper-cased.
			systemI8nInfo.locale = m.group(3);
			systemI8nInfo.revionNumber = Long.parseLong(m.group(4));
			systemI8nInfo.buildId = Long.parseLong(m.group(5));
			systemI8nInfo.buildDate = SystemI18nInfo.DATEFORMAT_STD.parse(m.group(6));
		}
		return systemI8nInfo;
	}

	public static void main(final String... args) throws Exception {
		SystemI18nInfo systemI8nInfo = new SystemI18nInfo();
		systemI8nInfo.skwVersion = "desenvolvimentob1550";
		systemI8nInfo.locale = "EN_US";
		systemI8nInfo.revionNumber = 777;
		systemI8nInfo.buildId = 888;
		// The text form keeps only whole seconds, so the parsed date printed below lacks this
		// Date's milliseconds.
		systemI8nInfo.buildDate = new Date();
		
		String texto = systemI8nInfo.getContentAsTsiparText();
		SystemI18nInfo info = fromTsiparText(texto);
		System.out.println("Versão: " + info.getSkwVersion());
		System.out.println("Locale: " + info.getLocale());
		System.out.println("Data: " + info.getBuildDate());
	}
}
