/*
 * Runs the same pattern checks on both regex back ends to show they behave alike, and checks how
 * Regex picks a back end from a system property.
 */
package com.meldaria.util.regex;

import static org.junit.Assert.*;

import java.util.regex.Pattern;

import org.junit.Test;

public class RegexTest {

	@Test
	public void bothImplementations() {
		for (String impl : new String[] { Regex.IMPL_JAVA, Regex.IMPL_RE2J }) {
			Regex r = Regex.compile("(\\d+)-(\\w+)", 0, impl);
			assertTrue(r.matcher("12-ab").matches());
			assertFalse(r.matcher("x12-ab").matches());

			RegexMatcher m = r.matcher("x 12-ab y 3-c");
			assertTrue(m.find());
			assertEquals("12-ab", m.group());
			assertEquals(2, m.groupCount());
			assertEquals("ab", m.group(2));
			assertEquals(2, m.start());
			// find(8) restarts the search at index 8, after "12-ab", so it finds "3-c"; the next
			// find has nothing left.
			assertTrue(m.find(8));
			assertEquals("3", m.group(1));
			assertFalse(m.find());
			// reset() after reset(input) keeps the new input and rewinds to its start.
			m.reset("9-z");
			m.reset();
			assertTrue(m.find());
			assertEquals("9-z", m.group());

			assertEquals("x <12> y <3>", r.matcher("x 12-ab y 3-c").replaceAll("<$1>"));
			assertEquals("x <12> y 3-c", r.matcher("x 12-ab y 3-c").replaceFirst("<$1>"));

			// Flags are java.util.regex.Pattern constants and must also work with the RE2J back
			// end.
			assertFalse(Regex.compile("abc", 0, impl).matcher("ABC").matches());
			assertTrue(Regex.compile("abc", Pattern.CASE_INSENSITIVE, impl).matcher("ABC").matches());
			assertTrue(Regex.compile("a.c", Pattern.DOTALL, impl).matcher("a\nc").matches());
			assertTrue(Regex.compile("^b$", Pattern.MULTILINE, impl).matcher("a\nb").find());
		}
	}

	@Test
	public void implementationByProperty() {
		// With the property unset the Java back end is the default.
		assertTrue(Regex.compile("a").matcher("a") instanceof RegexMatcherJava);
		System.setProperty(Regex.KEYPROP_REGEX_IMPL, Regex.IMPL_RE2J);
		try {
			assertTrue(Regex.compile("a").matcher("a") instanceof RegexMatcherRe2j);
			// An explicit implementation argument overrides the property.
			assertTrue(Regex.compile("a", 0, Regex.IMPL_JAVA).matcher("a") instanceof RegexMatcherJava);
		} finally {
			// Clears the property so later tests see the default again.
			System.clearProperty(Regex.KEYPROP_REGEX_IMPL);
		}
	}
}
