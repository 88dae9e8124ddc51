/*
 * Exercises JBossServer on a fake home from Fixtures.jbossHome: detection and version from the jar
 * manifest, loading the datasource from mge-ds.xml in the deploy folder, clearing log, tmp and
 * work, deleting deploy subfolders, redeploying by touching a file, and writing port arrangements
 * to jboss-service.xml and reading them back. The restart routine runs in a child JVM started from
 * main, so its exit status can be checked without ending the test run.
 */
package br.com.meldaria.skw.environment.servers;

import static org.junit.Assert.*;

import br.com.meldaria.skw.environment.Fixtures;
import br.com.meldaria.skw.environment.servers.jboss.JBossMemorySetter;
import br.com.meldaria.skw.environment.utils.FileUtil;

import java.io.File;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JBossServerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private JBossServer server() throws Exception {
		// The folder name, "jboss405", becomes the server name.
		return (JBossServer) Server.instance(Fixtures.jbossHome(tmp.newFolder("jboss405")));
	}

	@Test
	public void instanceAndVersion() throws Exception {
		JBossServer server = server();
		assertEquals("jboss405", server.getName());
		assertEquals("JBoss 4.0.5.GA", server.getDescription());
		assertEquals("4.0.5", server.getVersion());
		assertEquals(Server.ServerType.JBoss, server.getType());
		assertEquals(new File(server.getHome(), "server/default/conf"), server.getConfigDir());
		assertTrue(server.getMemorySetter(new Fixtures.Messages()) instanceof JBossMemorySetter);

		File other = tmp.newFolder("outro");
		try {
			// A folder without the JBoss layout is refused by Server.instance with an
			// IllegalArgumentException naming it, while the constructor fails with an
			// IllegalStateException about the JBoss version.
			Server.instance(other);
			fail();
		} catch (IllegalArgumentException e) {
			assertTrue(e.getMessage().contains("outro"));
		}
		try {
			new JBossServer(other, "outro");
			fail();
		} catch (IllegalStateException e) {
			assertTrue(e.getMessage().contains("versão do JBoss"));
		}
	}

	@Test
	public void dataSourceAndFiles() throws Exception {
		JBossServer server = server();
		server.loadDataSource(new Fixtures.Messages());
		// With no mge-ds.xml yet, loadDataSource leaves the datasource null instead of throwing.
		assertNull(server.getDataSource());
		Fixtures.write(new File(server.getDeploymentDir(), "mge-ds.xml"), "<datasources><local-tx-datasource>"
				+ "<connection-url>jdbc:oracle:thin:@h:1521:S</connection-url><driver-class>oracle</driver-class>"
				+ "<user-name>u</user-name><password>p</password></local-tx-datasource></datasources>");
		server.loadDataSource(new Fixtures.Messages());
		// The SID "S" comes from the end of the connection URL.
		assertEquals("S", server.getDataSource().getSidInstance());

		for (String dir : new String[] { "log", "tmp/a", "work" }) {
			Fixtures.write(server.getFile("server/default/" + dir + "/f.txt"), "x");
		}
		// clearTmpFiles removes the log, tmp and work folders whole, not only their files, and
		// keeps deploy.
		server.clearTmpFiles();
		assertFalse(server.getFile("server/default/log").exists() || server.getFile("server/default/tmp").exists()
				|| server.getFile("server/default/work").exists());
		assertTrue(server.getDeploymentDir().exists());

		// deleteJbossWsSar returns true both when the folder is absent and after removing a
		// populated one.
		assertTrue(server.deleteJbossWsSar(new Fixtures.Messages()));
		Fixtures.write(server.getFile(JBossServer.PATH_WS_SAR + "/META-INF/x.xml"), "x");
		assertTrue(server.deleteJbossWsSar(new Fixtures.Messages()));
		assertFalse(server.getFile(JBossServer.PATH_WS_SAR).exists());

		File invoker = Fixtures.write(server.getFile("server/default/deploy/http-invoker.sar/a.xml"), "x").getParentFile();
		JBossServer.removeHttpInvoker(server);
		assertFalse(invoker.exists());

		File ear = Fixtures.write(new File(server.getDeploymentDir(), "a.ear"), "x");
		// The time is set far in the past, so any touch by redeploy shows up as a larger value.
		ear.setLastModified(1000000L);
		server.redeploy(ear);
		assertTrue(ear.lastModified() > 1000000L);
	}

	@Test
	public void ports() throws Exception {
		JBossServer server = server();
		try {
			// Before configurePorts has written jboss-service.xml, loadPorts throws with the
			// server name in its message.
			server.loadPorts();
			fail();
		} catch (IllegalStateException e) {
			assertTrue(e.getMessage().contains("jboss405"));
		}
		// Every arrangement written by configurePorts reads back as the same value.
		for (Arranje arranje : Arranje.values()) {
			server.configurePorts(arranje);
			server.loadPorts();
			assertEquals(arranje, server.getPorts());
		}
		server.configurePorts(Arranje.PORTS_00);
		// The default arrangement is written with a marker comment in jboss-service.xml.
		assertTrue(FileUtil.readFile(new File(server.getConfigDir(), "jboss-service.xml")).contains("<!--ARRANJO_DE_PORTA_PADRAO-->"));

		// The server name "ports-04" lies beyond the four arrangements checked below and reads
		// back as PORTS_00.
		Fixtures.write(new File(server.getConfigDir(), "jboss-service.xml"), "<server><mbean code=\"org.jboss.services.binding.ServiceBindingManager\">"
				+ "<attribute name=\"ServerName\">ports-04</attribute></mbean></server>");
		server.loadPorts();
		assertEquals(Arranje.PORTS_00, server.getPorts());

		// Each arrangement steps the HTTP port by 100 from 8080 and the WildFly offset by 100 from
		// 0, so ordinal 2 gives 8280 and 200.
		int[][] expected = { { 8080, 0 }, { 8180, 100 }, { 8280, 200 }, { 8380, 300 } };
		for (Arranje arranje : Arranje.values()) {
			assertEquals(expected[arranje.ordinal()][0], arranje.getHttpPort());
			assertEquals(expected[arranje.ordinal()][1], arranje.getWildFlyOffset());
		}
	}

	/**
	 * Entry point of the child JVM started below, so ReinicializadorSistema can end its own JVM
	 * without ending the test run.
	 */
	public static void main(String[] args) throws Exception {
		ReinicializadorSistema.execute();
	}

	@Test
	public void restartEndsTheJvmWithStatus10() throws Exception {
		// Uses the same java binary and classpath as the running tests; stderr is merged into
		// stdout so the printed line is read from one stream.
		Process p = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
				"-cp", System.getProperty("java.class.path"), getClass().getName()).redirectErrorStream(true).start();
		// waitFor with a timeout returns false if the child hangs, failing the test instead of
		// blocking it.
		assertTrue(p.waitFor(60, TimeUnit.SECONDS));
		// The "\\A" delimiter makes next() return the whole output as one token.
		assertTrue(new Scanner(p.getInputStream()).useDelimiter("\\A").next().contains("Reinicializando JBoss..."));
		assertEquals(10, p.exitValue());
	}
}
