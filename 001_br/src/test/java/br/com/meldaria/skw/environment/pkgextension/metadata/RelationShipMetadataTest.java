/*
 * Checks RelationShipMetadata loading from XML, writing back with buildElement, and loading from a
 * database row through QueryManager. The key is fromEntity and toEntity joined by a dot, the flags
 * come from single-letter attributes or columns, and fields map local names to target names.
 */
package br.com.meldaria.skw.environment.pkgextension.metadata;

import static org.junit.Assert.*;

import br.com.meldaria.skw.environment.Fixtures;

import java.io.StringReader;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.TreeMap;

import org.jdom.CDATA;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.junit.Test;

public class RelationShipMetadataTest {

	private static Element xml(String text) throws Exception {
		return new SAXBuilder().build(new StringReader(text)).getRootElement();
	}

	@Test
	public void fromAndToXml() throws Exception {
		RelationShipMetadata r = new RelationShipMetadata();
		// Only an exact "S" sets a flag: insert="S" is true, update="s" is false, and the missing
		// remove is false; an empty expression element is accepted.
		r.load(xml("<relation fromEntity=\"A\" toEntity=\"B\" type=\"I\" insert=\"S\" update=\"s\"><condition>x &gt; 1</condition>"
				+ "<expression></expression><fields><field localName=\"L1\" targetName=\"T1\"/><field localName=\"L1\" targetName=\"T2\"/>"
				+ "<field localName=\"L2\" targetName=\"T3\"/></fields></relation>"));
		assertTrue(r.isInsertFlag());
		assertFalse(r.isUpdateFlag() || r.isRemoveFlag());
		assertEquals("x > 1", r.getCondition());
		assertEquals("A.B", r.getKey());
		// A second load on the same object adds to the fields instead of replacing them: L1 keeps
		// the last of its two targets (T2) and L3 is added, while the missing toEntity becomes
		// null, so the key reads "A.null".
		r.load(xml("<relation fromEntity=\"A\"><fields><field localName=\"L3\" targetName=\"T4\"/></fields></relation>"));
		assertEquals("{L1=T2, L2=T3, L3=T4}", new TreeMap<String, String>(r.getFields()).toString());
		assertEquals("A.null", r.getKey());

		r.setToEntity("B");
		r.setCondition("x < 2");
		// buildElement wraps the condition in CDATA, writes no expression element when none is
		// set, and writes a false flag as "N".
		Element built = r.buildElement();
		assertTrue(built.getChild("condition").getContent(0) instanceof CDATA);
		assertNull(built.getChild("expression"));
		assertEquals("N", built.getAttributeValue("insert"));
		RelationShipMetadata back = new RelationShipMetadata();
		back.load(built);
		assertEquals("x < 2", back.getCondition());
		assertEquals("A.B", back.getKey());
		// The fields survive the round trip unchanged.
		assertEquals(r.getFields(), back.getFields());

		// Once set, the flag is written as "S" and the expression as a plain child element.
		r.setInsertFlag(true);
		r.setExpression("e");
		built = r.buildElement();
		assertEquals("S", built.getAttributeValue("insert"));
		assertEquals("e", built.getChildText("expression"));

		try {
			// An element without fields throws IllegalStateException whose message names "fields".
			new RelationShipMetadata().load(xml("<relation fromEntity=\"A\"/>"));
			fail();
		} catch (IllegalStateException e) {
			assertTrue(e.getMessage().contains("fields"));
		}
	}

	@Test
	public void fromTheDatabase() throws Exception {
		Connection c = Fixtures.oracle("RELMETA");
		// The first two numbers of each row match NUINSTORIG 1 and NUINSTDEST 2 of the result set
		// below, so only the two (1, 2) rows become fields and the (1, 3) row must be left out.
		c.createStatement().execute("INSERT INTO TDDLGC VALUES (1, 2, 'CODPARC', 'CODPARCDEST'), (1, 2, 'NOME', 'NOMEDEST'), (1, 3, 'X', 'Y')");
		// A one-row select from DUAL supplies the columns that load(QueryManager, ResultSet)
		// reads; INSERIR and EXCLUIR "S" and ALTERAR "N" become the three flags.
		ResultSet rs = c.createStatement().executeQuery("SELECT 'A' FROMINSTANCE, 'B' TOINSTANCE, 'I' TIPLIGACAO, 'c' CONDICAO,"
				+ " NULL EXPRESSAO, 'S' INSERIR, 'N' ALTERAR, 'S' EXCLUIR, 1 NUINSTORIG, 2 NUINSTDEST FROM DUAL");
		rs.next();
		QueryManager qm = new QueryManager(c);
		RelationShipMetadata r = new RelationShipMetadata();
		r.load(qm, rs);
		qm.closePreparedStatements();
		assertEquals("A.B", r.getKey());
		assertEquals("I", r.getType());
		assertTrue(r.isInsertFlag() && r.isRemoveFlag());
		assertFalse(r.isUpdateFlag());
		assertEquals("{CODPARC=CODPARCDEST, NOME=NOMEDEST}", new TreeMap<String, String>(r.getFields()).toString());
	}
}
