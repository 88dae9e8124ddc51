package com.meldaria.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ValidadorEmail {
	
	/**
	 * Lowercase only, so uppercase addresses fail. The final label takes 2 or more characters.
	 */
	public static final String REGEX_EMAIL = "^[a-z0-9]+[a-z0-9._-]*[a-z0-9]@[a-z0-9][a-z0-9._-]*\\.[a-z0-9]{2,}$";
	
	private static Pattern p = Pattern.compile(REGEX_EMAIL);

	
	public static boolean isValid(String email){
		Matcher m = p.matcher(email);
		return m.matches();
	}

	

}
