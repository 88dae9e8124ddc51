package br.com.meldaria.skw.environment.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public enum VersionPattern {
	MAJOR_MINOR_RELEASE("\\d+\\.\\d+\\.\\d+"),
	MAJOR_MINOR("\\d+\\.\\d+");

	private Pattern pattern;

	private VersionPattern(String regex) {
		this.pattern = Pattern.compile(regex);
	}

	/**
	 * A primeira versão do texto: "4.0.5.GA" dá "4.0.5" em MAJOR_MINOR_RELEASE, "2.8.0b1" dá "2.8"
	 * em MAJOR_MINOR.
	 */
	public String parse(String text) {
		Matcher m = pattern.matcher(text == null ? "" : text);
		if (!m.find()) {
			throw new IllegalArgumentException("Versão não encontrada em: " + text);
		}
		return m.group();
	}
}
