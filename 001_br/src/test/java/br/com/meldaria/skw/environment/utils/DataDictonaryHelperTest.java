/*
 * Exercises the data-dictionary diagnostics on the connection from Fixtures.oracle. A clean schema
 * must first report no missing tables and no tables without a primary key. The test then breaks
 * the schema on purpose and checks each report, so these steps must keep their order.
 */
package br.com.meldaria.skw.environment.utils;

import static org.junit.Assert.*;

import br.com.meldaria.skw.environment.Fixtures;

import java.sql.Connection;
import java.sql.Statement;
import java.util.Map;

import org.junit.Test;

public class DataDictonaryHelperTest {

	@Test
	public void oracleDiagnostics() throws Exception {
		Connection c = Fixtures.oracle("DDH");
		DataDictonaryHelper helper = DataDictonaryHelper.getInstance();
		assertTrue(helper.getTabelasInexistentes(c, true).isEmpty());
		assertTrue(helper.getTabelasSemPk(c, true).isEmpty());

		Statement st = c.createStatement();
		st.execute("DROP TABLE TDDLGC");
		st.execute("ALTER TABLE TSIPAR DROP PRIMARY KEY");
		st.execute("INSERT INTO TDDINS (NOMETAB) VALUES ('TGFPAR')");
		st.execute("INSERT INTO TDDINS (NOMETAB, NUINSTANCIAPAI) VALUES ('TGFCAB', 1)");
		st.execute("INSERT INTO TDDINS (NOMETAB) VALUES ('XPTO')");
		// Each row gives table, column, ADICIONAL and CALCULADO. Only FALTA1 and FALTA2 of TGFPAR
		// are expected back, so CODPARC, the ADICIONAL or CALCULADO 'S' rows, and the TGFCAB and
		// XPTO columns must not be reported.
		String[] campos = { "'TGFPAR', 'CODPARC', 'N', 'N'", "'TGFPAR', 'FALTA1', NULL, 'N'", "'TGFPAR', 'FALTA2', 'N', 'N'",
				"'TGFPAR', 'ADIC', 'S', 'N'", "'TGFPAR', 'CALC', 'N', 'S'", "'TGFCAB', 'FILHA', 'N', 'N'", "'XPTO', 'FORA', 'N', 'N'" };
		for (String campo : campos) {
			st.execute("INSERT INTO TDDCAM (NOMETAB, NOMECAMPO, ADICIONAL, CALCULADO) VALUES (" + campo + ")");
		}

		Map<String, DiagnosticObjError> missing = helper.getTabelasInexistentes(c, true);
		assertEquals("[TDDLGC]", missing.keySet().toString());
		assertEquals(DiagnosticObjError.Type.Tabela, missing.get("TDDLGC").getType());
		assertEquals("{Tabela não existe=É necessário criar a tabela TDDLGC}", missing.get("TDDLGC").getDetails().toString());

		Map<String, DiagnosticObjError> columns = helper.getCamposInexistentes(c, true);
		assertEquals("[TGFPAR]", columns.keySet().toString());
		assertEquals("[Coluna: FALTA1, Coluna: FALTA2]", columns.get("TGFPAR").getDetails().keySet().toString());

		// TSIPAR lost its key above, so it is the only table expected here.
		assertEquals("[TSIPAR]", helper.getTabelasSemPk(c, true).keySet().toString());
	}
}
