/*
 * Adapts an RE2/J Matcher to the RegexMatcher interface in the same way as the Java adapter:
 * matches, find, replaceAll and replaceFirst go through the RegexMonitor, and the rest delegate
 * directly.
 */
package com.meldaria.util.regex;

import com.google.re2j.Matcher;

public class RegexMatcherRe2j implements RegexMatcher {
	private Regex.RegexMonitor regexMonitor;
	private Matcher matcher;
	private String regex;
	private CharSequence input;
	private String impl;

	RegexMatcherRe2j(CharSequence input, Matcher matcher, Regex.RegexMonitor regexMonitor, String impl) {
		this.regexMonitor = regexMonitor;
		this.matcher = matcher;
		this.input = input;
		// Pattern text captured once, for monitor reports.
		this.regex = matcher.pattern().toString();
		this.impl = impl;
	}

	@Override
	public StringBuffer appendTail(StringBuffer sb) {
		return this.matcher.appendTail(sb);
	}

	@Override
	public int end() {
		return this.matcher.end();
	}

	@Override
	public int end(int group) {
		return this.matcher.end(group);
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof RegexMatcherRe2j && matcher.equals(((RegexMatcherRe2j) obj).matcher);
	}

	@Override
	public boolean find() {
		// -1 selects the no-argument find(), which continues after the previous match; any other
		// value goes to find(int).
		return find(-1);
	}

	@Override
	public boolean find(int start) {
		return (boolean) regexMonitor.monitore(regex, input, impl, new Regex.MonitoredCall() {
			public Object doIt() {
				return (start == -1) ? matcher.find() : matcher.find(start);
			}
		});
	}

	@Override
	public String group() {
		return matcher.group();
	}

	@Override
	public String group(int group) {
		return matcher.group(group);
	}

	@Override
	public int groupCount() {
		return matcher.groupCount();
	}

	/**
	 * equals and hashCode both defer to the wrapped matcher, which keeps the two consistent with
	 * each other.
	 */
	@Override
	public int hashCode() {
		return matcher.hashCode();
	}

	@Override
	public boolean lookingAt() {
		return matcher.lookingAt();
	}

	@Override
	public boolean matches() {
		return (boolean) regexMonitor.monitore(regex, input, impl, new Regex.MonitoredCall() {
			public Object doIt() {
				return matcher.matches();
			}
		});
	}

	@Override
	public String replaceAll(String replacement) {
		return (String) regexMonitor.monitore(regex, input, impl, new Regex.MonitoredCall() {
			public Object doIt() {
				return matcher.replaceAll(replacement);
			}
		});
	}

	@Override
	public String replaceFirst(String replacement) {
		return (String) regexMonitor.monitore(regex, input, impl, new Regex.MonitoredCall() {
			public Object doIt() {
				return matcher.replaceFirst(replacement);
			}
		});
	}

	@Override
	public RegexMatcher reset() {
		// Feeds the stored input back in, so after reset(CharSequence) a plain reset() restarts on
		// the newer text.
		matcher.reset(input);
		return this;
	}

	@Override
	public RegexMatcher reset(CharSequence input) {
		// Stored so monitor dumps and later reset() calls see the new text.
		this.input = input;
		matcher.reset(input);
		return this;
	}

	@Override
	public int start() {
		return matcher.start();
	}

	@Override
	public int start(int group) {
		return matcher.start(group);
	}

	@Override
	public String toString() {
		return matcher.toString();
	}

	@Override
	public RegexMatcher appendReplacement(StringBuffer sb, String replacement) {
		matcher.appendReplacement(sb, replacement); 
		return this;
	}
}
