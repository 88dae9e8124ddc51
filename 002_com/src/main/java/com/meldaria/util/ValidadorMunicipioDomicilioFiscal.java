/*
 * Checks a municipality code of at most seven characters. Zero and 9999999 are accepted outright,
 * nine six-digit prefixes must end in one fixed final digit, and every other code must match a
 * check digit computed from its first six digits. strZero left-pads the code to seven characters,
 * and somaAlgarismos reduces each doubled digit to the sum of its digits for the weighted sum.
 */
package com.meldaria.util;

import java.math.BigDecimal;

public class ValidadorMunicipioDomicilioFiscal {
	public static boolean isValid(BigDecimal codMunFisc) {
		String strCod = null;
		String strCod6 = "";

		// The length is taken from toString, so any sign or decimal part counts toward the seven.
		if (codMunFisc.toString().length() > 7)
			return false;

		if ((codMunFisc.intValue() != 0) && (codMunFisc.intValue() != 9999999)) {
			strCod = strZero("" + codMunFisc);

			// Copies the first six of the seven padded characters, leaving the check digit out.
			for (int i = 0; i < strCod.length() - 1; i++) {
				strCod6 = strCod6 + strCod.charAt(i);
			}

			// exceções
			if ("430587".equals(strCod6) || "220191".equals(strCod6)
					|| "220225".equals(strCod6) || "220198".equals(strCod6)
					|| "261153".equals(strCod6) || "311783".equals(strCod6)
					|| "315213".equals(strCod6) || "520393".equals(strCod6)
					|| "520396".equals(strCod6)) {
				String lastCharCod = "" + strCod.charAt(6);

				if (("430587".equals(strCod6)) && (!"1".equals(lastCharCod)))
					return false;
				if (("220191".equals(strCod6)) && (!"9".equals(lastCharCod)))
					return false;
				if (("220225".equals(strCod6)) && (!"1".equals(lastCharCod)))
					return false;
				if (("220198".equals(strCod6)) && (!"8".equals(lastCharCod)))
					return false;
				if (("261153".equals(strCod6)) && (!"3".equals(lastCharCod)))
					return false;
				if (("311783".equals(strCod6)) && (!"6".equals(lastCharCod)))
					return false;
				if (("315213".equals(strCod6)) && (!"1".equals(lastCharCod)))
					return false;
				if (("520393".equals(strCod6)) && (!"9".equals(lastCharCod)))
					return false;
				if (("520396".equals(strCod6)) && (!"2".equals(lastCharCod)))
					return false;
			} else {
				// Algarismo verificador
				if (strCod.charAt(0) == '0' && strCod.charAt(1) == '0') {
					return false;
				} else if (strCod.charAt(2) == '0' && strCod.charAt(3) == '0'
						&& strCod.charAt(4) == '0' && strCod.charAt(5) == '0') {
					return false;
				} else {
					// Odd positions add as they are and even positions are doubled and
					// digit-summed. For 3104007 this gives 3+2+0+8+0+0=13, so the remainder is 3,
					// 10-3=7, and 7 matches the last digit.
					int resto = (strCod.charAt(0) - '0'
							+ somaAlgarismos(2 * (strCod.charAt(1) - '0'))
							+ strCod.charAt(2) - '0'
							+ somaAlgarismos(2 * (strCod.charAt(3) - '0'))
							+ strCod.charAt(4) - '0' + somaAlgarismos(2 * (strCod
							.charAt(5) - '0'))) % 10;
					if (resto != 0) {
						resto = 10 - resto;
					}
					if (resto != strCod.charAt(6) - '0')
						return false;

				}

			}
		}

		return true;
	}

	private static int somaAlgarismos(int valor) {
		int result = 0;
		String strValue = null;

		// valor is at most 18 (2*9), so two characters suffice; 14 gives 1+4=5.
		if (valor < 10) {
			result = valor;
		} else {
			strValue = "" + valor;
			result = (strValue.charAt(0) - '0' + (strValue.charAt(1) - '0'));
		}

		return result;
	}

	private static String strZero(String number) {
		String numberFormated = "";

		// Prepends zeros until the total length is 7, so 31040 becomes 0031040.
		while (number.length() + numberFormated.length() < 7) {
			numberFormated = numberFormated + "0";
		}

		numberFormated = numberFormated + number;

		return numberFormated;
	}

	/**
	 * 3104007 passes, so this prints certo.
	 */
	public static void main(String[] args) {
		if (isValid(new BigDecimal(3104007)))
			System.out.println("certo");
		else
			System.out.println("erro");
	}

}
