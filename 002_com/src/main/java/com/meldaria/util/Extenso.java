/*
 * Spells a money amount in Portuguese words. getExtenso splits the rounded value into whole reais
 * and cents. inteiro spells the integer in groups of three digits with scale words. ate999 spells
 * each group below a thousand, joining hundreds, tens and units with " e ".
 */
package com.meldaria.util;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

/**
 * Valor monetário por extenso, em reais e centavos.
 */
public class Extenso {

	private static final String[] UNIDADES = { "", "um", "dois", "três", "quatro", "cinco", "seis", "sete", "oito", "nove",
			"dez", "onze", "doze", "treze", "quatorze", "quinze", "dezesseis", "dezessete", "dezoito", "dezenove" };
	private static final String[] DEZENAS = { "", "", "vinte", "trinta", "quarenta", "cinquenta", "sessenta", "setenta",
			"oitenta", "noventa" };
	private static final String[] CENTENAS = { "", "cento", "duzentos", "trezentos", "quatrocentos", "quinhentos",
			"seiscentos", "setecentos", "oitocentos", "novecentos" };
	private static final String[][] ESCALAS = { { "", "" }, { "mil", "mil" }, { "milhão", "milhões" },
			{ "bilhão", "bilhões" }, { "trilhão", "trilhões" } };

	private Extenso() {
	}

	public static String getExtenso(BigDecimal value) {
		if (value == null) {
			return null;
		}
		// The sign is dropped and cents are rounded half up, so -12.345 becomes 12.35, giving
		// reais 12 and centavos 35.
		BigDecimal valor = value.abs().setScale(2, RoundingMode.HALF_UP);
		BigInteger reais = valor.toBigInteger();
		int centavos = valor.subtract(new BigDecimal(reais)).movePointRight(2).intValue();

		StringBuilder stb = new StringBuilder();
		if (reais.signum() > 0) {
			stb.append(inteiro(reais));
			if (reais.equals(BigInteger.ONE)) {
				stb.append(" real");
			} else if (reais.mod(BigInteger.valueOf(1000000)).signum() == 0) {
				stb.append(" de reais");
			} else {
				stb.append(" reais");
			}
		}
		if (centavos > 0) {
			if (stb.length() > 0) {
				stb.append(" e ");
			}
			stb.append(ate999(centavos)).append(centavos == 1 ? " centavo" : " centavos");
		}
		// Zero, or an amount below half a cent, leaves the builder empty.
		return stb.length() == 0 ? "zero reais" : stb.toString();
	}

	/**
	 * Os grupos de três dígitos, do maior para o menor; o último entra com " e " quando é menor
	 * que cem ou centena redonda ("mil e cem", "dois mil trezentos e dez").
	 */
	private static String inteiro(BigInteger numero) {
		List<String> partes = new ArrayList<String>();
		BigInteger mil = BigInteger.valueOf(1000);
		int ultimoGrupo = 0;
		// Scale indexes above 4 run past ESCALAS, so integers of 10^15 and up throw
		// ArrayIndexOutOfBoundsException.
		for (int escala = 0; numero.signum() > 0; escala++) {
			int grupo = numero.mod(mil).intValue();
			numero = numero.divide(mil);
			if (grupo > 0) {
				if (partes.isEmpty()) {
					// partes is still empty only for the lowest non-zero group, which is the one
					// printed last.
					ultimoGrupo = grupo;
				}
				if (escala == 0) {
					partes.add(0, ate999(grupo));
				} else if (escala == 1) {
					// One thousand reads "mil", not "um mil".
					partes.add(0, grupo == 1 ? "mil" : ate999(grupo) + " mil");
				} else {
					partes.add(0, ate999(grupo) + " " + ESCALAS[escala][grupo == 1 ? 0 : 1]);
				}
			}
		}
		StringBuilder stb = new StringBuilder();
		for (int i = 0; i < partes.size(); i++) {
			if (i > 0) {
				boolean ultimo = i == partes.size() - 1;
				stb.append(ultimo && (ultimoGrupo < 100 || ultimoGrupo % 100 == 0) ? " e " : " ");
			}
			stb.append(partes.get(i));
		}
		return stb.toString();
	}

	private static String ate999(int numero) {
		// Exactly one hundred is "cem", while 101 to 199 use "cento", so 115 gives "cento e
		// quinze".
		if (numero == 100) {
			return "cem";
		}
		List<String> partes = new ArrayList<String>();
		int resto = numero % 100;
		if (numero >= 100) {
			partes.add(CENTENAS[numero / 100]);
		}
		if (resto >= 20) {
			partes.add(DEZENAS[resto / 10]);
			if (resto % 10 > 0) {
				partes.add(UNIDADES[resto % 10]);
			}
		} else if (resto > 0) {
			partes.add(UNIDADES[resto]);
		}
		StringBuilder stb = new StringBuilder();
		for (String parte : partes) {
			stb.append(stb.length() > 0 ? " e " : "").append(parte);
		}
		return stb.toString();
	}
}
