/*
 * Covers NumeroTelefone parsing, ReinfUtils' table and column lookups and environment check, and
 * ThreadLocalProperty's storage split by domain and by thread.
 */
package com.meldaria.util;

import static org.junit.Assert.*;

import org.junit.Test;

public class UtilJobsTest {

	@Test
	public void numeroTelefoneParse() {
		// With whitespace between the parts, the first is read as the area code, and toString pads
		// it to three digits.
		NumeroTelefone t = NumeroTelefone.parse("34   32423932");
		assertEquals(34, t.ddd);
		assertEquals(32423932L, t.numero);
		assertEquals("034 32423932", t.toString());

		// Without a separator no area code is taken: ddd stays 0 and numero holds the last eight
		// digits.
		t = NumeroTelefone.parse("3432423932");
		assertEquals(0, t.ddd);
		assertEquals(32423932L, t.numero);

		// A hyphen inside the number is dropped.
		assertEquals(32423932L, NumeroTelefone.parse("3242-3932").numero);
		assertNull(NumeroTelefone.parse("   "));
	}

	@Test
	public void reinfTablesColumnsAndEnvironment() throws Exception {
		assertEquals("TRIRCST", ReinfUtils.getTableNameFromEventName(ReinfUtils.Evento.R2010));
		assertEquals("TRIFEP", ReinfUtils.getTableNameFromEventName("R2099"));
		assertEquals("", ReinfUtils.getTableNameFromEventName(ReinfUtils.Evento.TODOS));
		assertEquals("DTREFPRODREINF", ReinfUtils.getNomeColunaReferenciaPeloAmbiente("1"));
		assertEquals("DTREFPREPRODFICTREINF", ReinfUtils.getNomeColunaReferenciaPeloAmbiente("3"));
		assertEquals("", ReinfUtils.getNomeColunaReferenciaPeloAmbiente(null));

		// Environment "1" and null pass; "3" is refused with a message about fictitious data.
		ReinfUtils.validarTipoAmbiente("1");
		ReinfUtils.validarTipoAmbiente(null);
		try {
			ReinfUtils.validarTipoAmbiente("3");
			fail();
		} catch (Exception e) {
			assertTrue(e.getMessage().contains("fict\u00edcios"));
		}
	}

	@Test
	public void threadLocalPropertyPerDomainAndThread() throws Exception {
		// Key k holds separate values in domains a and b.
		ThreadLocalProperty.setProperty("a", "k", 1);
		ThreadLocalProperty.setProperty("b", "k", 2);
		assertEquals(1, ThreadLocalProperty.getProperty("a", "k"));
		assertEquals(2, ThreadLocalProperty.getProperty("b", "k"));

		final Object[] seen = new Object[1];
		// A new thread sees nothing the test thread set.
		Thread t = new Thread() {
			public void run() {
				seen[0] = ThreadLocalProperty.getProperty("a", "k");
			}
		};
		t.start();
		t.join();
		assertNull(seen[0]);

		// Removing from domain a leaves domain b untouched.
		ThreadLocalProperty.removeProperty("a", "k");
		assertNull(ThreadLocalProperty.getProperty("a", "k"));
		assertEquals(2, ThreadLocalProperty.getProperty("b", "k"));
	}
}
