/*
 * Thread that waits ten seconds, prints a restart notice, then halts the JVM with status 10
 * without running shutdown hooks.
 */
package com.meldaria.util;

public class ReinicializadorSistema extends Thread {

    @Override
    public void run() {
    	try{
			sleep(10000L);
			System.out.println("O sistema est\u00e1 sendo reinicializado.");
			Runtime.getRuntime().halt(10);
    	} catch (Exception e) {
			throw new IllegalStateException("Falha na reinicializa\u00e7\u00e3o do sistema",e);
		}
    }
}
