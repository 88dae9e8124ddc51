package com.meldaria.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;

public class StringUtils {

	private StringUtils() {
	}

	public static String getEmptyAsNull(String value) {
		return isEmpty(value) ? null : value;
	}

	public static String getNullAsEmpty(String value) {
		return value == null ? "" : value;
	}

	public static boolean isEmpty(String value) {
		return value == null || value.trim().length() == 0;
	}

	public static Collection<String> commaSeparetedToCollection(String values) {
		Collection<String> result = new ArrayList<String>();
		if (values != null) {
			for (String value : values.split(",")) {
				result.add(value.trim());
			}
		}
		return result;
	}

	/**
	 * Troca search por replacement em buf: só a primeira ocorrência quando all é false.
	 */
	public static void replaceString(String search, String replacement, StringBuffer buf, boolean all) {
		int index = buf.indexOf(search);
		while (index >= 0) {
			buf.replace(index, index + search.length(), replacement);
			if (!all) {
				break;
			}
			index = buf.indexOf(search, index + replacement.length());
		}
	}

	/**
	 * 14 dígitos como CNPJ (00.000.000/0000-00), 11 como CPF (000.000.000-00); outro valor volta
	 * como veio.
	 */
	public static String formataCgcCpf(String cgcCpf) {
		String digits = cgcCpf.replaceAll("\\D", "");
		if (digits.length() == 14) {
			return digits.substring(0, 2) + "." + digits.substring(2, 5) + "." + digits.substring(5, 8) + "/"
					+ digits.substring(8, 12) + "-" + digits.substring(12);
		}
		if (digits.length() == 11) {
			return digits.substring(0, 3) + "." + digits.substring(3, 6) + "." + digits.substring(6, 9) + "-"
					+ digits.substring(9);
		}
		return cgcCpf;
	}

	/**
	 * Completa o valor com zeros à esquerda até size caracteres; null dá só zeros.
	 */
	public static String stringZero(Object value, int size) {
		String text = "";
		if (value instanceof BigDecimal) {
			text = ((BigDecimal) value).toPlainString();
		} else if (value != null) {
			text = value.toString();
		}
		StringBuilder stb = new StringBuilder();
		for (int i = text.length(); i < size; i++) {
			stb.append('0');
		}
		return stb.append(text).toString();
	}

	/**
	 * Dígito verificador módulo 11, pesos de 2 a 9 a partir da direita; 0 quando 11 menos o resto
	 * dá 10 ou 11.
	 */
	public static int digitoVerificador(String digits) {
		int sum = 0;
		int weight = 2;
		for (int i = digits.length() - 1; i >= 0; i--) {
			sum += (digits.charAt(i) - '0') * weight;
			weight = weight == 9 ? 2 : weight + 1;
		}
		int digit = 11 - (sum % 11);
		return digit >= 10 ? 0 : digit;
	}
}
