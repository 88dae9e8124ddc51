/*
 * Adapts a java.util.regex.Matcher to the RegexMatcher interface. matches, find, replaceAll and
 * replaceFirst run through the RegexMonitor so their duration is watched, reporting the pattern
 * text captured at construction and the current input. Every other method, lookingAt and
 * appendReplacement included, delegates straight to the wrapped matcher without monitoring.
 */
package com.meldaria.util.regex;

import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegexMatcherJava implements RegexMatcher {
	private Matcher matcher;
	private Regex.RegexMonitor regexMonitor;
	private String regex;
	private CharSequence input;
	private String impl;

	RegexMatcherJava(CharSequence input, Matcher matcher, Regex.RegexMonitor regexMonitor, String impl) {
		this.matcher = matcher;
		this.regexMonitor = regexMonitor;
		this.input = input;
		// The pattern text is captured once, so after usePattern the monitor still reports the
		// original pattern.
		this.regex = matcher.pattern().toString();
		this.impl = impl;
	}

	/**
	 * Equal only when both wrap the same Matcher object, because Matcher does not override equals.
	 */
	public boolean equals(Object obj) {
		return obj instanceof RegexMatcherJava && matcher.equals(((RegexMatcherJava) obj).matcher);
	}

	public Pattern pattern() {
		return matcher.pattern();
	}

	public MatchResult toMatchResult() {
		return matcher.toMatchResult();
	}

	public Matcher usePattern(Pattern newPattern) {
		return matcher.usePattern(newPattern);
	}

	public RegexMatcher reset() {
		matcher.reset();
		return this;
	}

	public RegexMatcher reset(CharSequence input) {
		// The stored input is updated so monitor dumps show the text actually being matched.
		this.input = input;
		matcher.reset(input);
		return this;
	}

	public int start() {
		return matcher.start();
	}

	public int start(int group) {
		return matcher.start(group);
	}

	public int end() {
		return matcher.end();
	}

	public int end(int group) {
		return matcher.end(group);
	}

	public String group() {
		return matcher.group();
	}

	public String group(int group) {
		return matcher.group(group);
	}

	public int groupCount() {
		return matcher.groupCount();
	}

	public boolean matches() {
		// monitore returns Object, so the boolean is unboxed from what doIt returned.
		return (boolean) regexMonitor.monitore(regex, input, impl, new Regex.MonitoredCall() {
			@Override
			public Object doIt() {
				return matcher.matches();
			}
		});
	}

	/**
	 * -1 marks the no-argument form: find() continues after the previous match, while any other
	 * start resets the matcher and searches from that index, and Matcher rejects negative values.
	 */
	public boolean find() {
		return find(-1);
	}

	public boolean find(int start) {
		return (boolean) regexMonitor.monitore(regex, input, impl, new Regex.MonitoredCall() {
			@Override
			public Object doIt() {
				return (start == -1) ? matcher.find() : matcher.find(start);
			}
		});
	}

	public boolean lookingAt() {
		return matcher.lookingAt();
	}

	public StringBuffer appendTail(StringBuffer sb) {
		return matcher.appendTail(sb);
	}

	public String replaceAll(String replacement) {
		return (String) regexMonitor.monitore(regex, input, impl, new Regex.MonitoredCall() {
			public Object doIt() {
				return matcher.replaceAll(replacement);
			}
		});
	}

	public String replaceFirst(String replacement) {
		return (String) regexMonitor.monitore(regex, input, impl, new Regex.MonitoredCall() {
			public Object doIt() {
				return matcher.replaceFirst(replacement);
			}
		});
	}

	public Matcher region(int start, int end) {
		return matcher.region(start, end);
	}

	public int regionStart() {
		return matcher.regionStart();
	}

	public int regionEnd() {
		return matcher.regionEnd();
	}

	public boolean hasTransparentBounds() {
		return matcher.hasTransparentBounds();
	}

	public Matcher useTransparentBounds(boolean b) {
		return matcher.useTransparentBounds(b);
	}

	public boolean hasAnchoringBounds() {
		return matcher.hasAnchoringBounds();
	}

	public Matcher useAnchoringBounds(boolean b) {
		return matcher.useAnchoringBounds(b);
	}

	public String toString() {
		return matcher.toString();
	}

	public boolean hitEnd() {
		return matcher.hitEnd();
	}

	public boolean requireEnd() {
		return matcher.requireEnd();
	}

	@Override
	public RegexMatcher appendReplacement(StringBuffer sb, String replacement) {
		matcher.appendReplacement(sb, replacement);
		return this;
	}
}
