package com.meldaria.util;

import java.nio.charset.StandardCharsets;

import org.apache.commons.codec.binary.Base64;

/**
 * Forma gravada de uma senha (mge-ds.xml, LICENSE.DAT): o texto invertido, em Base64.
 * unformat(format(x)) devolve x.
 */
public class PasswordFormat {

	private PasswordFormat() {
	}

	public static String format(String pass) {
		return Base64.encodeBase64String(new StringBuilder(pass).reverse().toString().getBytes(StandardCharsets.UTF_8));
	}

	public static String unformat(String formatted) {
		return new StringBuilder(new String(Base64.decodeBase64(formatted.trim()), StandardCharsets.UTF_8)).reverse().toString();
	}
}
