/*
 * Checks whether a municipality code of up to seven digits is acceptable. isValid accepts three
 * fixed values outright and left-pads any other code to seven digits with strZero. It then checks
 * the seventh digit against a fixed table of nine six-digit prefixes, or against a weighted mod-10
 * check digit whose doubled terms somaAlgarismos reduces.
 */
package com.meldaria.util;

import java.math.BigDecimal;

public class ValidadorMunicipioDomicilioFiscal {


	public static boolean isValid(BigDecimal codMunFisc) {
		
		String strCod = null;
		String strCod6 = "";
		// Codes whose string form is longer than seven characters are rejected before any padding.
		if (codMunFisc.toString().length() > 7)
			return false;
		if ((codMunFisc.intValue() == 0) || (codMunFisc.intValue() == 9999999) || (codMunFisc.intValue() == 99999)) {
			return true;
		}
		
		// Padding lets the checks below use fixed positions: 12345 becomes 0012345, and strCod6
		// keeps its first six digits.
		strCod = strZero(String.valueOf(codMunFisc));
		for (int i = 0; i < strCod.length() - 1; i++) {
			strCod6 = strCod6 + strCod.charAt(i);
		}
		
		// Municipios cujo digito verificador nao segue a regra do modulo 10
		if (("430587".equals(strCod6)) || ("220191".equals(strCod6)) || ("220225".equals(strCod6))
				|| ("220198".equals(strCod6)) || ("261153".equals(strCod6)) || ("311783".equals(strCod6))
				|| ("315213".equals(strCod6)) || ("520393".equals(strCod6)) || ("520396".equals(strCod6))) {

			String lastCharCod = "" + strCod.charAt(strCod.length() - 1);
			if (("430587".equals(strCod6)) && (!"1".equals(lastCharCod))) {
				return false;
			}
			if (("220191".equals(strCod6)) && (!"9".equals(lastCharCod))) {
				return false;
			}
			if (("220225".equals(strCod6)) && (!"1".equals(lastCharCod))) {
				return false;
			}
			if (("220198".equals(strCod6)) && (!"8".equals(lastCharCod))) {
				return false;
			}
			if (("261153".equals(strCod6)) && (!"3".equals(lastCharCod))) {
				return false;
			}
			if (("311783".equals(strCod6)) && (!"6".equals(lastCharCod))) {
				return false;
			}
			if (("315213".equals(strCod6)) && (!"1".equals(lastCharCod))) {
				return false;
			}
			if (("520393".equals(strCod6)) && (!"9".equals(lastCharCod))) {
				return false;
			}
			if (("520396".equals(strCod6)) && (!"2".equals(lastCharCod))) {
				return false;
			}
			return true;
		}
		
		// A code starting with 00, or with zeros in positions three to six, is rejected even if
		// its check digit would match.
		if ((strCod.charAt(0) == '0') && (strCod.charAt(1) == '0')) {
			return false;
		}
		
		if ((strCod.charAt(2) == '0') && (strCod.charAt(3) == '0') && (strCod.charAt(4) == '0') && (strCod.charAt(5) == '0')) {
			return false;
		}
		
		// Digits one to six are weighted 1,2,1,2,1,2, and each doubled value is reduced to its
		// digit sum. For 3550308: 3+1+5+0+3+0=12, remainder 2, so the expected check digit is
		// 10-2=8, which matches.
		int resto = (strCod.charAt(0) - '0' + somaAlgarismos((strCod.charAt(1) - '0') * 2) + strCod.charAt(2) - '0'
				+ somaAlgarismos((strCod.charAt(3) - '0') * 2) + strCod.charAt(4) - '0'
				+ somaAlgarismos((strCod.charAt(5) - '0') * 2))
				% 10;
		// A remainder of 0 gives check digit 0, not 10.
		if (resto != 0) {
			resto = 10 - resto;
		}
		if (resto != strCod.charAt(6) - '0') {
			return false;
		}
		
		return true;
	}

	/**
	 * It is only called with a digit times two, so the input is 0 to 18. For 14 it returns 1+4=5.
	 */
	private static int somaAlgarismos(int valor) {
		int result = 0;
		String strValue = null;
		if (valor < 10) {
			return valor;
		}
		strValue = "" + valor;
		result = strValue.charAt(0) - '0' + (strValue.charAt(1) - '0');
		return result;
	}

	/**
	 * Strings of seven or more characters are returned unchanged.
	 */
	private static String strZero(String number) {
		String numberFormated = "";
		while (number.length() + numberFormated.length() < 7) {
			numberFormated = numberFormated + "0";
		}
		return numberFormated + number;
	}
	
	public static void main(String[] args) {
		if (isValid(new BigDecimal(99999))) {
			System.out.println("certo");
		}else {
			System.out.println("erro");
		}	
	}
}
