package br.com.meldaria.skw.environment.sync;

import br.com.meldaria.skw.environment.upd.db.DBScript;
import br.com.meldaria.skw.environment.utils.EnvironmentUtil;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Um banco sincronizado registra em TSISYN (NOMETAB, NOMETABSYNC) as tabelas que têm uma tabela de
 * sincronização; a mudança de uma delas (TABLE ou COLUMN) vale também para a sua tabela de
 * sincronização.
 */
public class SyncTableManager {

	private SyncTableManager() {
	}

	/**
	 * As cópias dos scripts para as tabelas de sincronização, sem Requer nem Ocorrencia; lista vazia
	 * quando o banco não é sincronizado.
	 */
	public static List<DBScript> processScripts(List<DBScript> scripts, Connection conn) {
		List<DBScript> syncScripts = new ArrayList<DBScript>();
		Map<String, String> syncTables = loadSyncTables(conn);
		for (DBScript script : scripts) {
			String tipo = script.getTipoObjeto();
			String syncTable = script.getNomeTabela() == null ? null : syncTables.get(script.getNomeTabela().toUpperCase());
			if (syncTable == null || !("TABLE".equalsIgnoreCase(tipo) || "COLUMN".equalsIgnoreCase(tipo))) {
				continue;
			}
			DBScript copy = new DBScript();
			copy.setNome(script.getNome());
			copy.setTipoObjeto(tipo);
			copy.setNomeTabela(syncTable);
			copy.setNomeObjeto("TABLE".equalsIgnoreCase(tipo) ? syncTable : script.getNomeObjeto());
			copy.setExecutar(script.getExecutar());
			copy.setWge(script.getWge());
			copy.setNumScript(script.getNumScript());
			Pattern table = Pattern.compile("\\b" + Pattern.quote(script.getNomeTabela()) + "\\b", Pattern.CASE_INSENSITIVE);
			copy.setScript(table.matcher(script.getScript()).replaceAll(Matcher.quoteReplacement(syncTable)));
			syncScripts.add(copy);
		}
		return syncScripts;
	}

	private static Map<String, String> loadSyncTables(Connection conn) {
		Map<String, String> syncTables = new HashMap<String, String>();
		Statement st = null;
		ResultSet rs = null;
		try {
			st = conn.createStatement();
			rs = st.executeQuery("SELECT NOMETAB, NOMETABSYNC FROM TSISYN");
			while (rs.next()) {
				syncTables.put(rs.getString(1).toUpperCase(), rs.getString(2));
			}
		} catch (SQLException e) {
			// sem TSISYN o banco não é sincronizado
		} finally {
			EnvironmentUtil.close(rs);
			EnvironmentUtil.close(st);
		}
		return syncTables;
	}
}
