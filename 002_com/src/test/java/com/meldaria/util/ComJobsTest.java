/*
 * Exercises several helpers, one test each: the municipality code validator, version comparison,
 * stream and file reading, BeanMetaData loading through main, SessionFile storage, SkwBinaryInfo
 * round trips and ExceptionIterator cause walking. Files go into a JUnit temporary folder. The
 * sessionFile test sets the jboss.server.temp.dir property, and it stays set for later tests in
 * the same JVM.
 */
package com.meldaria.util;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ComJobsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void municipioDomicilioFiscal() {
		assertTrue(ValidadorMunicipioDomicilioFiscal.isValid(new BigDecimal(3104007)));
		// Changing only the last digit makes a code invalid, and an eight-digit code and a
		// fractional value are rejected too.
		assertFalse(ValidadorMunicipioDomicilioFiscal.isValid(new BigDecimal(3104008)));
		assertTrue(ValidadorMunicipioDomicilioFiscal.isValid(new BigDecimal(4305871)));
		assertFalse(ValidadorMunicipioDomicilioFiscal.isValid(new BigDecimal(4305872)));
		assertTrue(ValidadorMunicipioDomicilioFiscal.isValid(new BigDecimal(5203962)));
		assertTrue(ValidadorMunicipioDomicilioFiscal.isValid(BigDecimal.ZERO));
		assertTrue(ValidadorMunicipioDomicilioFiscal.isValid(new BigDecimal(9999999)));
		assertFalse(ValidadorMunicipioDomicilioFiscal.isValid(new BigDecimal(31040070)));
		assertFalse(ValidadorMunicipioDomicilioFiscal.isValid(new BigDecimal("310400.7")));
	}

	@Test
	public void compareSkwVersion() {
		// Versions compare numerically part by part and then by the build after b, so 2.10.0 ranks
		// above 2.9.0.
		assertTrue(ComparationUtils.compareSkwVersion("2.8.0b1", "2.8.0b2") < 0);
		assertTrue(ComparationUtils.compareSkwVersion("2.10.0b1", "2.9.0b5") > 0);
		assertTrue(ComparationUtils.compareSkwVersion("2.8.1b1", "2.8.0b9") > 0);
		assertEquals(0, ComparationUtils.compareSkwVersion("3.1.2b7", "3.1.2b7"));
		// A development version ranks above any numbered one, and two development versions compare
		// by build. A version without a b suffix is rejected with its text quoted.
		assertEquals(1, ComparationUtils.compareSkwVersion("desenvolvimentob5", "9.9.9b9"));
		assertEquals(-1, ComparationUtils.compareSkwVersion("9.9.9b9", "desenvolvimentob5"));
		assertTrue(ComparationUtils.compareSkwVersion("desenvolvimentob5", "desenvolvimentob3") > 0);
		assertEquals(0, ComparationUtils.compareSkwVersion("desenvolvimentob5", "desenvolvimentob5"));
		try {
			ComparationUtils.compareSkwVersion("2.8.0", "2.8.0b1");
			fail();
		} catch (IllegalArgumentException e) {
			assertTrue(e.getMessage().contains("'2.8.0'"));
		}
	}

	@Test
	public void fileAndStreams() throws Exception {
		// Reading trims surrounding whitespace and the line break, and the charset argument
		// decides how the bytes decode.
		assertEquals("olá", FileAndStreamUtils.readStringFromStream(new ByteArrayInputStream(" olá \n".getBytes("ISO-8859-1")), "ISO-8859-1"));
		assertEquals("abc", FileAndStreamUtils.readStringFromStream(new ByteArrayInputStream("abc".getBytes())));
		assertEquals("texto", FileAndStreamUtils.readStringFromReader(new StringReader("  texto  ")));

		File f = new File(tmp.getRoot(), "a.txt");
		FileAndStreamUtils.writeStringToFile("conteúdo\n", f.getPath());
		assertEquals("conteúdo", FileAndStreamUtils.readStringFromFile(f));
		assertEquals("conteúdo", FileAndStreamUtils.readStringFromFile(f.getPath()));

		File obj = new File(tmp.getRoot(), "obj.bin");
		ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(obj));
		out.writeObject(new BigDecimal("12.5"));
		out.close();
		assertEquals(new BigDecimal("12.5"), FileAndStreamUtils.readObjectFromFile(obj));
	}

	@Test
	public void beanMetaData() throws Exception {
		File xml = tmp.newFile("beans.xml");
		FileAndStreamUtils.writeStringToFile("<beans><bean name=\"Parceiro\">"
				+ "<field name=\"CODPARC\" label=\"Código\" type=\"I\" mask=\"#\" formvariable=\"cod\" attribimg=\"img\" attribtd=\"td\"/>"
				+ "<field name=\"NOMEPARC\" label=\"Nome\" type=\"S\"/></bean>"
				+ "<bean name=\"Produto\"><field name=\"CODPROD\" label=\"Produto\" type=\"I\"/></bean></beans>", xml.getPath());

		String out = captureMain(new String[] { xml.getPath() });
		assertTrue(out, out.contains("name=CODPARC, label=Código, type=I, mask=#, formVariable=cod, attribImg=img, attribTd=td"));
		assertTrue(out.contains("name=NOMEPARC"));
		assertFalse(out.contains("CODPROD"));
		// main's output lists Parceiro's fields but not Produto's, yet the shared instance still
		// holds Produto after loading, and an unknown bean gives null.
		assertEquals(1, BeanMetaData.getSharedInstance().getFields("Produto").size());
		assertNull(BeanMetaData.getSharedInstance().getFields("Nenhum"));

		// With no arguments, main prints a usage message instead of throwing.
		assertEquals("falta o nome do arquivo XML", captureMain(new String[0]).trim());
	}

	/**
	 * Swaps System.out around BeanMetaData.main and restores it in finally, even if main throws.
	 */
	private String captureMain(String[] args) {
		PrintStream old = System.out;
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		System.setOut(new PrintStream(bout));
		try {
			BeanMetaData.main(args);
		} finally {
			System.setOut(old);
		}
		return bout.toString();
	}

	@Test
	public void sessionFile() throws Exception {
		System.setProperty("jboss.server.temp.dir", tmp.getRoot().getPath());
		// 10240 bytes is the largest size kept in memory. One byte more goes to a file under
		// viewerfile in the temp dir, and the marker byte at the end checks that the whole content
		// is read back.
		SessionFile small = SessionFile.createSessionFile("a.txt", "text/plain", new byte[10240]);
		assertTrue(small.isInMemory());
		assertEquals(10240, small.get().length);

		byte[] big = new byte[10241];
		big[10240] = 7;
		SessionFile large = SessionFile.createSessionFile("b.pdf", "application/pdf", big);
		assertFalse(large.isInMemory());
		assertEquals(new File(tmp.getRoot(), "viewerfile"), large.getStoreLocation().getParentFile());
		assertEquals(7, large.get()[10240]);
		assertEquals("b.pdf", large.getName());

		// Email sending starts disabled.
		assertFalse(large.isCanSendViaEmail());
		large.setCanSendViaEmail(true);
		assertTrue(large.isCanSendViaEmail());
	}

	@Test
	public void skwBinaryInfo() throws Exception {
		SkwBinaryInfo info = new SkwBinaryInfo();
		info.setSkwVersion("2.8.0b1");
		info.setRevionNumber(1000);
		info.setBuildId(7);
		Date date = SkwBinaryInfo.DATEFORMAT_STD.parse("01/02/2020 10:20:30");
		info.setBuildDate(date);

		// Text around the block is ignored when parsing, so the block can sit inside other text.
		SkwBinaryInfo back = SkwBinaryInfo.fromTsiparText("antes\n" + info.getContentAsTsiparText() + "\ndepois");
		assertEquals("2.8.0b1", back.getSkwVersion());
		assertEquals(1000, back.getRevionNumber());
		assertEquals(7, back.getBuildId());
		assertEquals(date, back.getBuildDate());
		assertEquals("<b>Versão MeldariaW: </b>2.8.0b1<br/><b>Nro de Revisão: </b>1000<br/><b>ID da Compilação: </b>7"
				+ "<br/><b>Data da Compilação: </b>01/02/2020 10:20:30", info.getConentAsHtml());

		info.setBuildDate(null);
		// Without a build date, or without any block, parsing gives null.
		assertNull(SkwBinaryInfo.fromTsiparText(info.getContentAsTsiparText()));
		assertNull(SkwBinaryInfo.fromTsiparText("sem bloco"));
	}

	@Test
	public void exceptionIterator() throws Exception {
		Exception error = null;
		try {
			new ExceptionIterator().m1();
		} catch (Exception e) {
			error = e;
		}
		final List<String> order = new ArrayList<String>();
		// The callback sees IllegalArgumentException and then the "Teste de erro" Exception.
		// Returning true stops the walk and makes iterate return that throwable.
		Throwable found = ExceptionIterator.iterate(error, new ExceptionIterator.CauseIterator() {
			public boolean onNextCause(Throwable cause) {
				order.add(cause.getClass().getSimpleName() + ":" + cause.getMessage());
				return "Teste de erro".equals(cause.getMessage());
			}
		});
		assertEquals("[IllegalArgumentException:null, Exception:Teste de erro]", order.toString());
		assertEquals("Teste de erro", found.getMessage());

		assertTrue(ExceptionIterator.isCausedBy(error, IllegalArgumentException.class));
		// isCausedBy also matches a superclass of a cause, as RuntimeException shows.
		assertTrue(ExceptionIterator.isCausedBy(error, RuntimeException.class));
		assertFalse(ExceptionIterator.isCausedBy(error, IllegalStateException.class));
	}
}
