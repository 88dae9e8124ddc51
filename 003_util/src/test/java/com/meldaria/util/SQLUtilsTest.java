/*
 * Pins down the exact text SQLUtils produces for IN and NOT IN clauses, alias removal and AND/OR
 * connectors, including spaces and parentheses.
 */
package com.meldaria.util;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

public class SQLUtilsTest {

	@Test
	public void inClausesWithPlaceholders() {
		assertEquals(" (F IN (?,?,?)) ", SQLUtils.buildINClause("F", 3));
		// Three placeholders with at most 2 per list become IN (?,?) OR IN (?).
		assertEquals(" (F IN (?,?) OR F IN (?)) ", SQLUtils.buildINClause("F", 3, 2));
		// The flag switches to named placeholders :P0, :P1 in place of ?.
		assertEquals(" (F IN (:P0,:P1)) ", SQLUtils.buildINClause("F", 2, 10, true));
	}

	@Test
	public void inClausesByValues() {
		// Comma-separated values are trimmed and rejoined with ", ".
		assertEquals("(F IN (1, 2, 3))", SQLUtils.buildINClauseByValues("F", " 1, 2,3"));
		assertEquals(" NOT(F IN (1, 2))", SQLUtils.buildNOTINClauseByValues("F", "1,2"));
		assertEquals(" NOT(F IN (7))", SQLUtils.buildNOTINClauseByValues("F", Arrays.asList(7)));
		// A single quote inside a value is doubled.
		assertEquals("(F IN ('a', 'o''b'))", SQLUtils.buildINClauseByValuesWithQuotes("F", Arrays.asList("a", "o'b")));
		assertEquals("(F IN ('x', 'y'))", SQLUtils.buildINClauseByValuesWithQuotes("F", "x, y"));
		// Five values with at most 2 per list put the remainder first: a list of 1, then full
		// lists of 2.
		assertEquals("(F IN (1) OR F IN (2, 3) OR F IN (4, 5))",
				SQLUtils.buildINClauseByValues("F", Arrays.asList(1, 2, 3, 4, 5), 2, false));
		// With these flags the clause carries neither the column name nor outer parentheses.
		assertEquals(" IN ('a')", SQLUtils.buildINClauseByValues("F", Arrays.asList("a"), 10, true, false, true));
	}

	@Test
	public void aliasAndConnectors() {
		assertEquals("COL", SQLUtils.removeAlias("T.COL"));
		assertEquals("COL", SQLUtils.removeAlias("COL"));
		assertNull(SQLUtils.removeAlias(null));

		// Empty input gets no connector and null stays null.
		assertEquals("", SQLUtils.appendOr(""));
		assertEquals("A OR ", SQLUtils.appendOr("A"));
		assertEquals("A AND ", SQLUtils.appendAnd("A"));
		assertNull(SQLUtils.appendAnd((String) null));
		assertEquals("A OR ", SQLUtils.appendOr(new StringBuilder("A")).toString());
		// A blank builder gets no AND appended.
		assertEquals("", SQLUtils.appendAnd(new StringBuilder(" ")).toString().trim());
		assertEquals("A AND ", SQLUtils.appendAnd(new StringBuilder("A")).toString());
	}
}
