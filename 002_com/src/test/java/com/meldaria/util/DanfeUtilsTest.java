/*
 * Pins down DanfeUtils' text formatters and its Portuguese amount-in-words routine with exact
 * expected strings. Each formatter gets one sample value, and every formatter, getCurrency and
 * getExtenso must return null for null or blank input.
 */
package com.meldaria.util;

import static org.junit.Assert.*;

import java.math.BigDecimal;

import org.junit.Test;

public class DanfeUtilsTest {

	@Test
	public void formatting() {
		// Eleven digits are grouped 3-4-4 with hyphens.
		assertEquals("034-3242-3932", DanfeUtils.formatTelefone("03432423932"));
		assertEquals("3122 0612 3456 7800 0195 5500 1000 0012 3410 0012 3456",
				DanfeUtils.formatChaveNFe("31220612345678000195550010000012341000123456"));
		assertEquals("12.345.678/0001-95", DanfeUtils.formatCnpj("12345678000195"));
		// The same method formats 11 digits in CPF layout.
		assertEquals("123.456.789-09", DanfeUtils.formatCnpj("12345678909"));
		assertEquals("38.400-123", DanfeUtils.formatCep("38400123"));
		assertEquals("1.234.567", DanfeUtils.formatNumeroNota(new BigDecimal(1234567)));
		// getCurrency may put a no-break space after R$, so it is swapped for a plain space before
		// comparing.
		assertEquals("R$ 1.234,50", DanfeUtils.getCurrency(new BigDecimal("1234.5")).replace('\u00a0', ' '));

		// A single space counts as empty, not only null or "".
		assertNull(DanfeUtils.formatTelefone(" "));
		assertNull(DanfeUtils.formatChaveNFe(null));
		assertNull(DanfeUtils.formatCnpj(""));
		assertNull(DanfeUtils.formatCep(null));
		assertNull(DanfeUtils.formatNumeroNota(null));
		assertNull(DanfeUtils.getCurrency(null));
		assertNull(DanfeUtils.getExtenso(null));
	}

	@Test
	public void extenso() {
		// Cases cover singular real and centavo, cem versus cento, the "e" joining after mil, "de
		// reais" after an exact million, and an amount below one real with no reais part.
		assertEquals("um real e um centavo", DanfeUtils.getExtenso(new BigDecimal("1.01")));
		assertEquals("cem reais", DanfeUtils.getExtenso(new BigDecimal("100")));
		assertEquals("dois mil trezentos e quarenta e cinco reais e cinquenta centavos",
				DanfeUtils.getExtenso(new BigDecimal("2345.50")));
		assertEquals("mil e cem reais", DanfeUtils.getExtenso(new BigDecimal("1100")));
		assertEquals("cento e dezessete reais e noventa e nove centavos", DanfeUtils.getExtenso(new BigDecimal("117.99")));
		assertEquals("um milhão de reais", DanfeUtils.getExtenso(new BigDecimal("1000000")));
		assertEquals("dois milhões e quinhentos mil reais", DanfeUtils.getExtenso(new BigDecimal("2500000")));
		assertEquals("três milhões duzentos mil e um reais", DanfeUtils.getExtenso(new BigDecimal("3200001")));
		assertEquals("quarenta centavos", DanfeUtils.getExtenso(new BigDecimal("0.40")));
	}
}
