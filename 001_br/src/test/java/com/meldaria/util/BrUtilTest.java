/*
 * Covers ZipUtils and ValidadorMunicipioDomicilioFiscal. Archives are built in memory or in a
 * temporary folder and read back through entries. entries turns every entry into a name-to-text
 * map, so each assertion compares one sorted string.
 */
package com.meldaria.util;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BrUtilTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Reads entries until getNextEntry returns null, copies each body in 256-byte chunks and
	 * decodes it as UTF-8. The TreeMap keeps names sorted, so toString does not depend on archive
	 * order.
	 */
	private static Map<String, String> entries(InputStream in) throws Exception {
		Map<String, String> result = new TreeMap<String, String>();
		ZipInputStream zis = new ZipInputStream(in);
		for (ZipEntry e; (e = zis.getNextEntry()) != null;) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[256];
			for (int n; (n = zis.read(buf)) > 0;) {
				out.write(buf, 0, n);
			}
			result.put(e.getName(), out.toString("UTF-8"));
		}
		zis.close();
		return result;
	}

	@Test
	public void zip() throws Exception {
		Map<String, byte[]> map = new TreeMap<String, byte[]>();
		map.put("a/um.txt", "1".getBytes());
		map.put("dois.txt", "2".getBytes());
		assertEquals("{a/um.txt=1, dois.txt=2}", entries(new ByteArrayInputStream(ZipUtils.zip(map))).toString());
		assertEquals("{x.txt=conteudo}", entries(new ByteArrayInputStream(ZipUtils.zip("x.txt", "conteudo".getBytes()))).toString());

		File root = tmp.newFolder("raiz");
		// The empty folder sub/vazia and the empty file a.txt show that empty folders produce no
		// entry, while empty files do, with empty text.
		new File(root, "sub/vazia").mkdirs();
		new FileOutputStream(new File(root, "a.txt")).close();
		FileOutputStream out = new FileOutputStream(new File(root, "sub/b.txt"));
		out.write('b');
		out.close();
		File zip = new File(tmp.getRoot(), "d.zip");
		ZipUtils.zipDirectory(root, zip.getPath(), true);
		// With the flag true, names are prefixed by the root folder name and use backslash
		// separators, as the expected strings require.
		assertEquals("{raiz\\a.txt=, raiz\\sub\\b.txt=b}", entries(new FileInputStream(zip)).toString());
		// A path relative to the working directory must give the same entry names as the absolute
		// one.
		File relative = new File(System.getProperty("user.dir")).toPath().relativize(root.toPath()).toFile();
		ZipUtils.zipDirectory(relative, zip.getPath(), true);
		assertEquals("{raiz\\a.txt=, raiz\\sub\\b.txt=b}", entries(new FileInputStream(zip)).toString());
		ZipUtils.zipDirectory(root, zip.getPath(), false);
		assertEquals("{a.txt=, sub\\b.txt=b}", entries(new FileInputStream(zip)).toString());

		// The overridden close records whether putZipEntry closed the caller's stream, and the
		// test expects it to stay open. The File overload stores only the file's base name.
		final boolean[] closed = { false };
		InputStream stream = new ByteArrayInputStream("s".getBytes()) {
			public void close() {
				closed[0] = true;
			}
		};
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream zos = new ZipOutputStream(bytes);
		ZipUtils.putZipEntry(zos, "p/s.txt", stream);
		ZipUtils.putZipEntry(zos, new File(root, "sub/b.txt"));
		zos.close();
		assertFalse(closed[0]);
		assertEquals("{b.txt=b, p/s.txt=s}", entries(new ByteArrayInputStream(bytes.toByteArray())).toString());
	}

	@Test
	public void municipioDomicilioFiscal() {
		assertTrue(ValidadorMunicipioDomicilioFiscal.isValid(new BigDecimal(3104007)));
		assertTrue(ValidadorMunicipioDomicilioFiscal.isValid(new BigDecimal(1234566)));
		// Codes that differ only in the last digit flip the result. 0 and 9999999 are accepted, as
		// are some five-digit codes, while an eight-digit code is rejected.
		assertFalse(ValidadorMunicipioDomicilioFiscal.isValid(new BigDecimal(1234567)));
		assertTrue(ValidadorMunicipioDomicilioFiscal.isValid(new BigDecimal(2201919)));
		assertFalse(ValidadorMunicipioDomicilioFiscal.isValid(new BigDecimal(2201918)));
		assertTrue(ValidadorMunicipioDomicilioFiscal.isValid(BigDecimal.ZERO));
		assertTrue(ValidadorMunicipioDomicilioFiscal.isValid(new BigDecimal(9999999)));
		assertTrue(ValidadorMunicipioDomicilioFiscal.isValid(new BigDecimal(99999)));
		assertFalse(ValidadorMunicipioDomicilioFiscal.isValid(new BigDecimal(99998)));
		assertFalse(ValidadorMunicipioDomicilioFiscal.isValid(new BigDecimal(12345678)));
	}
}
