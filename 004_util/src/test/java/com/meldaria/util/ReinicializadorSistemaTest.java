/*
 * Starts ReinicializadorSistema in a child JVM through main and checks that it prints a restart
 * notice and ends that JVM with exit status 10.
 */
package com.meldaria.util;

import static org.junit.Assert.*;

import java.io.File;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class ReinicializadorSistemaTest {

	public static void main(String[] args) {
		new ReinicializadorSistema().start();
	}

	@Test
	public void haltsChildJvmWithStatus10() throws Exception {
		// Same java binary and classpath as the test, with stderr merged into stdout so the notice
		// is captured wherever it is printed.
		Process p = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
				"-cp", System.getProperty("java.class.path"), getClass().getName()).redirectErrorStream(true).start();
		// Fails instead of hanging if the child does not exit within 60 s.
		assertTrue(p.waitFor(60, TimeUnit.SECONDS));
		String out = new Scanner(p.getInputStream()).useDelimiter("\\A").next();
		assertTrue(out, out.contains("sendo reinicializado"));
		assertEquals(10, p.exitValue());
	}
}
