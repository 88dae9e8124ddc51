package br.com.meldaria.skw.environment.pkgextension;

import br.com.meldaria.skw.environment.utils.EnvironmentUtil;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;

public class SkWExtensionUtils {

	private SkWExtensionUtils() {
	}

	/**
	 * A assinatura de uma extensão: SHA-256, em hexadecimal, do salt do fornecedor e do conteúdo de
	 * cada entrada do .ext, menos extension.xml, na ordem dos nomes.
	 */
	public static String generateKey(File ext, String salt) throws Exception {
		MessageDigest digest = DigestUtils.getSha256Digest();
		digest.update(salt.getBytes(StandardCharsets.UTF_8));
		ZipFile zip = new ZipFile(ext);
		try {
			List<String> names = new ArrayList<String>();
			for (Enumeration<? extends ZipEntry> entries = zip.entries(); entries.hasMoreElements();) {
				names.add(entries.nextElement().getName());
			}
			Collections.sort(names);
			for (String name : names) {
				if ("extension.xml".equals(name)) {
					continue;
				}
				InputStream in = zip.getInputStream(zip.getEntry(name));
				try {
					DigestUtils.updateDigest(digest, in);
				} finally {
					EnvironmentUtil.close(in);
				}
			}
		} finally {
			EnvironmentUtil.close(zip);
		}
		return Hex.encodeHexString(digest.digest());
	}
}
