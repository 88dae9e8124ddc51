/*
 * Fixes four port arrangements, each pairing an HTTP port with an offset that grows by 100 per
 * step; for example, PORTS_02 gives 8280 and offset 200.
 */
package br.com.meldaria.skw.environment.servers;

public enum Arranje {

	PORTS_00(8080, 0),
	PORTS_01(8180, 100),
	PORTS_02(8280, 200),
	PORTS_03(8380, 300);
	
	private int httpPort;
	
	private int wildFlyOffset;
	
	private Arranje(int httpPort, int wildFlyOffset) {
		this.httpPort = httpPort;
		this.wildFlyOffset = wildFlyOffset;
	}

	public int getHttpPort() {
		return httpPort;
	}

	public int getWildFlyOffset() {
		return wildFlyOffset;
	}
	
}
