package com.meldaria.util;

/**
 * Formata um texto por um padrão: cada '#' recebe o próximo caractere do valor e os demais
 * caracteres do padrão são copiados. "##.###-###" com "38400123" dá "38.400-123".
 */
public class StringFormat {
	private String pattern;

	public void setPattern(String pattern) {
		this.pattern = pattern;
	}

	public String format(String value) {
		StringBuilder result = new StringBuilder();
		int next = 0;
		for (int i = 0; i < pattern.length() && next < value.length(); i++) {
			char c = pattern.charAt(i);
			result.append(c == '#' ? value.charAt(next++) : c);
		}
		return result.toString();
	}
}
