/*
 * A thread that prints a message, waits secondsTimeout seconds when the value is positive, and
 * then halts the JVM with status 10. Runtime.halt ends the process without running shutdown hooks.
 * execute builds one with 5 seconds and calls run directly, so the wait and the halt happen on the
 * caller's thread.
 */
package br.com.meldaria.skw.environment.servers;

public class ReinicializadorSistema extends Thread {

	private int secondsTimeout;

	public ReinicializadorSistema(int secondsTimeout) {
		this.secondsTimeout = secondsTimeout;
	}

	@Override
	public void run() {

		try {
			System.out.println("Reinicializando JBoss...");

			if (secondsTimeout > 0) {
				// Seconds are converted to milliseconds; for example, 5 sleeps 5000 ms.
				sleep(secondsTimeout * 1000);
			}

			Runtime.getRuntime().halt(10);
		} catch (Exception e) {
			throw new IllegalStateException("Falha no processo de reinicialização do sistema", e);
		}
	}

	public static void execute() throws Exception {

		ReinicializadorSistema systemHalt = new ReinicializadorSistema(5);
		systemHalt.run();
	}
}
