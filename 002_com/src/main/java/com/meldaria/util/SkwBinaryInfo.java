/*
 * Holds build metadata (version, revision, build id and build date) and renders it either as
 * labelled plain text or as an HTML fragment. getContentAsTsiparText writes the same labels, in
 * the same order, that TSIPAR_TEXTPATTERN expects, so fromTsiparText can read that text back when
 * the version looks like digits.digits.digits or desenvolvimento followed by b and a number. Dates
 * in both directions go through the shared DATEFORMAT_STD.
 */
package com.meldaria.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SkwBinaryInfo {

	/**
	 * Group 1 is the full version, such as 2.8.0b1, and group 2 only the part before b. Groups 3
	 * and 4 are the revision and build id, and group 5 is the date with seconds. The whitespace
	 * allowed between fields includes newlines.
	 */
	public static final Pattern TSIPAR_TEXTPATTERN = Pattern.compile("Versão MeldariaW:\\s*((\\d+\\.\\d+\\.\\d+|desenvolvimento)b\\d+)\\s*Nro de Revisão:\\s*(\\d+)\\s*ID da Compilação:\\s*(\\d+)\\s*Data da Compilação:\\s*(\\d{2}/\\d{2}/\\d{4}\\s*\\d{2}:\\d{2}:\\d{2})",Pattern.MULTILINE);
	public static final SimpleDateFormat DATEFORMAT_STD = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss"); 
	
	private String skwVersion ="";
	private long revionNumber =0;
	private long buildId = 0;
	private Date buildDate;
	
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
	
	public String getConentAsHtml(){
		StringBuilder stb = new StringBuilder();
		stb.append("<b>Versão MeldariaW: </b>");
		// The HTML form maps a null version to empty, while the text form appends a null version
		// as the word null.
		stb.append(StringUtils.getNullAsEmpty(this.skwVersion));
		stb.append("<br/><b>Nro de Revisão: </b>");
		stb.append(this.revionNumber);
		stb.append("<br/><b>ID da Compilação: </b>");
		stb.append(this.buildId);
		stb.append("<br/><b>Data da Compilação: </b>");
		// Without a date, the last label is left with no value.
		if (this.buildDate != null){
			stb.append(DATEFORMAT_STD.format(this.buildDate));
		}
		
		return stb.toString();
	}
	
	public String getContentAsTsiparText(){		
		StringBuilder stb = new StringBuilder();
		stb.append("Versão MeldariaW: ");
		stb.append(this.skwVersion);
		stb.append("\nNro de Revisão: ");
		stb.append(this.revionNumber);
		stb.append("\nID da Compilação: ");
		stb.append(this.buildId);
		stb.append("\nData da Compilação: ");
		if (this.buildDate != null){
			stb.append(DATEFORMAT_STD.format(this.buildDate));
		}
		
		return stb.toString();	
	}
	
	public static SkwBinaryInfo fromTsiparText(String tsiparSkwBinTextParam) throws Exception{
		Matcher m = TSIPAR_TEXTPATTERN.matcher(tsiparSkwBinTextParam);
		SkwBinaryInfo skwBinaryInfo = null;
		// find lets the block sit anywhere inside longer text, and no match returns null. Digit
		// runs too long for a long throw NumberFormatException.
		if (m.find()){
			skwBinaryInfo = new SkwBinaryInfo();
			skwBinaryInfo.skwVersion = m.group(1);
			skwBinaryInfo.revionNumber = Long.parseLong(m.group(3));
			skwBinaryInfo.buildId  = Long.parseLong(m.group(4));
			skwBinaryInfo.buildDate = DATEFORMAT_STD.parse(m.group(5));
		}
		
		return skwBinaryInfo;
	}
	
	/**
	 * Prints a sample text block for version 2.8.0b1 stamped with the current time.
	 */
	public static void main(String ... strings ){
		SkwBinaryInfo binInfo = new SkwBinaryInfo();
		binInfo.skwVersion ="2.8.0b1";
		binInfo.revionNumber = 1000;
		binInfo.buildId = 1;
		binInfo.buildDate = new Date(System.currentTimeMillis());
		System.out.println(binInfo.getContentAsTsiparText());
	}

}
