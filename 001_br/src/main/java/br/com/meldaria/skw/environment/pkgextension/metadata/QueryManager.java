package br.com.meldaria.skw.environment.pkgextension.metadata;

import br.com.meldaria.skw.environment.utils.EnvironmentUtil;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

/**
 * As consultas da instalação de extensões; cada instrução preparada fica guardada para ser usada
 * de novo até closePreparedStatements.
 */
public class QueryManager {

	private Connection conn;
	private Map<String, PreparedStatement> statements = new HashMap<String, PreparedStatement>();

	public QueryManager(Connection conn) {
		this.conn = conn;
	}

	private PreparedStatement prepare(String sql, Object... params) throws Exception {
		PreparedStatement ps = statements.get(sql);
		if (ps == null) {
			ps = conn.prepareStatement(sql);
			statements.put(sql, ps);
		}
		for (int i = 0; i < params.length; i++) {
			ps.setObject(i + 1, params[i]);
		}
		return ps;
	}

	public boolean existsControlProperty(BigDecimal nuControle, String nome) throws Exception {
		ResultSet rs = prepare("SELECT 1 FROM TRDPCO WHERE NUCONTROLE = ? AND NOME = ?", nuControle, nome).executeQuery();
		try {
			return rs.next();
		} finally {
			rs.close();
		}
	}

	public void insertControlProperty(BigDecimal nuControle, String nome, String valor) throws Exception {
		prepare("INSERT INTO TRDPCO (NUCONTROLE, NOME, VALOR, CONTROLE) VALUES (?, ?, ?, 'X')", nuControle, nome, valor).executeUpdate();
	}

	public void updateControlProperty(BigDecimal nuControle, String nome, String valor) throws Exception {
		prepare("UPDATE TRDPCO SET VALOR = ?, CONTROLE = 'X' WHERE NUCONTROLE = ? AND NOME = ?", valor, nuControle, nome).executeUpdate();
	}

	/** Marca os recursos das instalações anteriores: 'X' passa a 'Z' em TRDCON. */
	public void resetColunaControle() throws Exception {
		prepare("UPDATE TRDCON SET CONTROLE = 'Z' WHERE CONTROLE = 'X'").executeUpdate();
	}

	/** Apaga as propriedades cujo NUCONTROLE não está em TRDCON. */
	public void deleteObsoleteRecords() throws Exception {
		prepare("DELETE FROM TRDPCO WHERE NUCONTROLE NOT IN (SELECT NUCONTROLE FROM TRDCON)").executeUpdate();
	}

	public ResultSet getRelationshipFields(BigDecimal nuInstOrig, BigDecimal nuInstDest) throws Exception {
		return prepare("SELECT CAMPOORIG LOCALNAME, CAMPODEST TARGETNAME FROM TDDLGC WHERE NUINSTORIG = ? AND NUINSTDEST = ?",
				nuInstOrig, nuInstDest).executeQuery();
	}

	public void closePreparedStatements() {
		for (PreparedStatement ps : statements.values()) {
			EnvironmentUtil.close(ps);
		}
		statements.clear();
	}
}
