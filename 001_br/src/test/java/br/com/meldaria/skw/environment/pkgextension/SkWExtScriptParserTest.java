package br.com.meldaria.skw.environment.pkgextension;

import static org.junit.Assert.*;

import br.com.meldaria.skw.environment.upd.db.DBScript;

import java.io.ByteArrayInputStream;
import java.util.List;

import org.junit.Test;

public class SkWExtScriptParserTest {

	private static List<DBScript> parse(String text, boolean oracle) throws Exception {
		return SkWExtScriptParser.parse(new ByteArrayInputStream(text.getBytes("UTF-8")), oracle);
	}

	@Test
	public void blocks() throws Exception {
		// The second block uses CRLF line ends, a Descricao value containing ": ", and a " / "
		// inside its SQL line, which must not split the statement.
		String oracle = "/* NomeObjeto: T1\n TipoObjeto: TABLE\n NomeTabela: T1\n Executar: SE_NAO_EXISTIR\n*/\nCREATE TABLE T1 (A NUMBER)\n/\n"
				+ "/* Requer: 3\r\n NomeObjeto: V1\r\n TipoObjeto: VIEW\r\n NomeTabela: T1\r\n Executar: SEMPRE\r\n Descricao: a: b\r\n*/\r\n"
				+ "CREATE VIEW V1 AS SELECT A / 2 B FROM T1\r\n/\r\n";
		List<DBScript> scripts = parse(oracle, true);
		assertEquals(2, scripts.size());
		DBScript first = scripts.get(0);
		// Ids and numbers follow block position from 1: the first block gets id "1", the second
		// number 2.
		assertEquals("1", first.getId());
		assertEquals("T1", first.getNomeObjeto());
		assertEquals("TABLE", first.getTipoObjeto());
		assertEquals("T1", first.getNomeTabela());
		assertEquals("SE_NAO_EXISTIR", first.getExecutar());
		assertEquals("CREATE TABLE T1 (A NUMBER)", first.getScript().trim());
		DBScript second = scripts.get(1);
		assertEquals(2, second.getNumScript());
		assertEquals("V1", second.getNomeObjeto());
		assertEquals("SEMPRE", second.getExecutar());
		// The test expects the second block's "Requer: 3" not to be kept, so getRequer stays null.
		assertNull(second.getRequer());
		assertEquals("CREATE VIEW V1 AS SELECT A / 2 B FROM T1", second.getScript().trim());

		// "NomeObjeto: P:1" yields "P:1", so a header line splits at its first colon only.
		scripts = parse("/* TipoObjeto: PARAMETRO\nNomeObjeto: P:1\nExecutar: SEMPRE\n*/\nINSERT INTO TSIPAR VALUES ('P:1')\nGO\n"
				+ "/* TipoObjeto: TABLE\nNomeObjeto: T\n*/\nCREATE TABLE T (A INT)\nGO\n", false);
		assertEquals(2, scripts.size());
		assertEquals("P:1", scripts.get(0).getNomeObjeto());
		assertEquals("INSERT INTO TSIPAR VALUES ('P:1')", scripts.get(0).getScript().trim());
		assertEquals("2", scripts.get(1).getId());
		// A lower-case "go" line ends the block too, while the letters "GO" inside CATEGORIA do
		// not cut the statement.
		scripts = parse("/* TipoObjeto: PARAMETRO\nNomeObjeto: P\n*/\nINSERT INTO TSIPAR VALUES ('CATEGORIA')\ngo\n", false);
		assertEquals("INSERT INTO TSIPAR VALUES ('CATEGORIA')", scripts.get(0).getScript().trim());

		try {
			// A header line without a colon makes parse throw with that line's text in the
			// message.
			parse("/* NomeObjeto: T1\n linha sem separador\n*/\nCREATE TABLE T1 (A NUMBER)\n/\n", true);
			fail();
		} catch (Exception e) {
			assertTrue(e.getMessage().contains("linha sem separador"));
		}
	}
}
