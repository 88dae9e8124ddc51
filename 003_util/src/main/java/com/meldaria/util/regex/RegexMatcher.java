/*
 * Declares matcher operations with the same names and signatures as java.util.regex.Matcher, so
 * code written against this interface works with either regex back end.
 */
package com.meldaria.util.regex;

/**
 * Matcher comum às implementações de expressão regular (java.util.regex e com.google.re2j).
 */
public interface RegexMatcher {

	StringBuffer appendTail(StringBuffer sb);

	/**
	 * Returns the matcher itself so calls can be chained as with the Java matcher.
	 */
	RegexMatcher appendReplacement(StringBuffer sb, String replacement);

	int end();

	int end(int group);

	boolean find();

	boolean find(int start);

	String group();

	String group(int group);

	int groupCount();

	boolean lookingAt();

	boolean matches();

	String replaceAll(String replacement);

	String replaceFirst(String replacement);

	RegexMatcher reset();

	RegexMatcher reset(CharSequence input);

	int start();

	int start(int group);
}
