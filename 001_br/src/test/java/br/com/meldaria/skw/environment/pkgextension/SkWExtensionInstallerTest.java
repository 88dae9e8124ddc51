/*
 * Drives SkWExtensionInstaller through its early-exit paths and parses extension descriptors. ext
 * zips a package with extension.xml, a jar entry and an empty Oracle script; ear builds an archive
 * whose version properties, key file and installed-extensions list can each be left out. install
 * runs the installer with a DataSource that fails on any use and returns the collected messages,
 * and every expected outcome must leave the .ear bytes unchanged. The descriptor test round-trips
 * a descriptor through buildDocument and load.
 */
package br.com.meldaria.skw.environment.pkgextension;

import static org.junit.Assert.*;

import br.com.meldaria.skw.environment.DataSource;
import br.com.meldaria.skw.environment.Fixtures;

import java.io.File;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.sql.Connection;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;
import org.jdom.Document;
import org.jdom.Element;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SkWExtensionInstallerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * R1 appears twice: the descriptor test expects the later one to win, so R1 ends with no
	 * module and optionals [3], while R2 keeps module 9 and the default module is 7.
	 */
	static final String LICENSE = "<license-by-resource><default-module>7</default-module>"
			+ "<resource><id>R1</id><module>8</module><optional>1</optional><optional>2</optional></resource>"
			+ "<resource><id>R2</id><module>9</module></resource><resource><id>R1</id><optional>3</optional></resource></license-by-resource>";

	/**
	 * vendor becomes the id the installer looks up in the .ear's key file, and minVersion is
	 * checked against the .ear's versao property; the signature is always "abc".
	 */
	static String extXml(String id, String minVersion, int vendor, String license) {
		return "<extension><id>" + id + "</id><description>Extensão</description><version>1.0</version><platform-min-version>"
				+ minVersion + "</platform-min-version><build-timestamp>01/01/2020 00:00:00</build-timestamp><signature>abc</signature>"
				+ "<vendor><id>" + vendor + "</id><name>Fornecedor</name></vendor>" + license + "</extension>";
	}

	private File ext(File dir, String xml) throws Exception {
		Map<String, String> entries = new LinkedHashMap<String, String>();
		entries.put("extension.xml", xml);
		entries.put("ejb/ext.jar", "jar");
		// An empty Oracle script, so the package has a dbscripts entry without statements.
		entries.put("dbscripts/oracle.sql", "");
		return Fixtures.zip(new File(dir, "ext1.ext"), entries);
	}

	private Map<String, String> ear(boolean version, boolean keys, String installed) {
		Map<String, String> entries = new LinkedHashMap<String, String>();
		entries.put("META-INF/application.xml", "<application/>");
		if (version) {
			// The system version 3.4.0b10 passes platform-min-version 3.4 and 3.0 but fails 3.5.1,
			// whose message quotes "3.5".
			entries.put("META-INF/sankhyaw.properties", "versao=3.4.0b10\n");
		}
		if (keys) {
			// The key file maps the MD5 hex of "42" to "sal"; vendor 42 finds a key here and
			// vendor 43 does not.
			entries.put("META-INF/oimp07dphbr09slrf1822bcpi", DigestUtils.md5Hex("42") + "=sal\n");
		}
		if (installed != null) {
			// The test passes the extension's own XML here to make ext1 count as already
			// installed.
			entries.put("META-INF/installed-extensions.xml", "<installed-extensions>" + installed + "</installed-extensions>");
		}
		return entries;
	}

	/** Runs the installer and checks that the .ear stays as it was and that no database is reached. */
	private String install(Map<String, String> earEntries, String extXml) throws Exception {
		File root = tmp.newFolder();
		File extensions = new File(root, "extensoes");
		if (extXml != null) {
			ext(extensions, extXml);
		}
		// A null entry map gives a null .ear file, which the installer reports as an ERROR.
		File ear = earEntries == null ? null : Fixtures.zip(new File(root, "MeldariaW.ear"), earEntries);
		byte[] before = ear == null ? null : Files.readAllBytes(ear.toPath());
		// Any getConnection call throws AssertionError, so each case must finish without touching
		// the database.
		DataSource noDatabase = new DataSource() {
			public Connection getConnection() {
				throw new AssertionError("o banco não deve ser usado");
			}
		};
		Fixtures.Messages msgs = new Fixtures.Messages();
		new SkWExtensionInstaller(ear, extensions, noDatabase, msgs, null).execute(false);
		if (ear != null) {
			assertTrue(Arrays.equals(before, Files.readAllBytes(ear.toPath())));
		}
		return msgs.toString();
	}

	@Test
	public void nothingIsInstalled() throws Exception {
		String ok = extXml("ext1", "3.4", 42, LICENSE);
		// An empty extensions folder is reported before anything else is checked, since this .ear
		// is complete.
		assertTrue(install(ear(true, true, null), null).contains("INFO O diretório de extensões está vazio!"));
		// With no .ear the installer logs an ERROR and stops.
		assertTrue(install(null, ok).contains("ERROR Não é possível instalar as extensões"));
		// Without the versions file the installer only warns and stops.
		assertTrue(install(ear(false, true, null), ok).contains("WARN Não foi possível verificar a versão do sistema"));
		// Without the key file the .ear is reported as not supporting extensions.
		assertTrue(install(ear(true, false, null), ok).contains("WARN Pacote não suporta instalação de extensões!"));
		// endsWith shows that this message is the last one logged when ext1 is already listed as
		// installed.
		assertTrue(install(ear(true, true, ok), ok).endsWith("INFO Não há extensões a serem instaladas!]"));
		String log = install(ear(true, true, null), extXml("ext1", "3.5.1", 42, LICENSE));
		assertTrue(log, log.contains("requer que a versão do sistema seja a \"3.5\""));
		// Vendor 43 has no matching key, so the extension is refused.
		assertTrue(install(ear(true, true, null), extXml("ext1", "3.4", 43, LICENSE)).contains("Não encontramos uma chave"));
		log = install(ear(true, true, null), ok);
		// With a valid key and version, the fixed "abc" signature is rejected and ext1 dropped,
		// and the very next message says nothing is left to install.
		assertTrue(log, log.contains("WARN Extensão com assinatura incorreta: ext1, INFO Não há extensões a serem instaladas!"));
	}

	@Test
	public void mainStartsTheInstaller() throws Exception {
		File home = Fixtures.jbossHome(tmp.newFolder("jboss"));
		Fixtures.zip(new File(home, "server/default/deploy/MeldariaW.ear"), ear(true, true, null));
		File extensions = tmp.newFolder("extensoes");
		ext(extensions, extXml("ext1", "3.0", 42, LICENSE));
		// main takes the JBoss home and the extensions folder, finds the .ear under
		// server/default/deploy, and prints each message as a "[LEVEL] text" line on standard
		// output.
		String out = Fixtures.captureOut(() -> SkWExtensionInstaller.main(new String[] { home.getPath(), extensions.getPath() }));
		assertTrue(out, out.contains("[INFO] Carregando extensões...\n[WARN] Extensão com assinatura incorreta: ext1\n"));
	}

	@Test
	public void descriptor() throws Exception {
		// load accepts the package file and reads extension.xml from it.
		SkWExtensionsDescriptor d = SkWExtensionsDescriptor.load(ext(tmp.getRoot(), extXml("ext1", "3.4", 42, LICENSE)));
		assertEquals("ext1", d.getId());
		assertEquals("Extensão", d.getDescription());
		assertEquals("1.0", d.getVersion());
		assertEquals("3.4", d.getPlatformMinVersion());
		assertEquals("01/01/2020 00:00:00", d.getBuildTimestamp());
		assertEquals("abc", d.getSignature());
		assertEquals(new BigDecimal(42), d.getVendorId());
		assertEquals("Fornecedor", d.getVendorName());
		assertEquals(new BigDecimal(7), d.getDefaultModuleLicense());
		LicenseResource r1 = d.getLicenseResource().get("R1");
		assertNull(r1.getModule());
		assertEquals("[3]", r1.getOptionals().toString());
		assertEquals(new BigDecimal(9), d.getLicenseResource().get("R2").getModule());

		// buildDocument leaves out the signature and writes a fresh build-timestamp, so the
		// signature is added back by hand before the element is loaded again.
		Document doc = d.buildDocument();
		Element root = doc.getRootElement();
		assertNull(root.getChild("signature"));
		assertNotEquals("01/01/2020 00:00:00", root.getChildText("build-timestamp"));
		root.addContent(new Element("signature").setText("abc"));
		SkWExtensionsDescriptor back = SkWExtensionsDescriptor.load(root);
		assertEquals("Fornecedor", back.getVendorName());
		assertEquals("[3]", back.getLicenseResource().get("R1").getOptionals().toString());
		assertEquals(new BigDecimal(9), back.getLicenseResource().get("R2").getModule());

		try {
			// A new folder is needed because ext always names the package ext1.ext and one already
			// sits in the root; an empty license part makes load throw IllegalStateException
			// mentioning "licença".
			SkWExtensionsDescriptor.load(ext(tmp.newFolder(), extXml("ext1", "3.4", 42, "")));
			fail();
		} catch (IllegalStateException e) {
			assertTrue(e.getMessage().contains("licença"));
		}
	}
}
