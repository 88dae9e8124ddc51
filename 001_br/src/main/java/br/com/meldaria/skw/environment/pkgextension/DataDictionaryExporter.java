package br.com.meldaria.skw.environment.pkgextension;

import br.com.meldaria.skw.environment.utils.EnvironmentUtil;

import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;

/**
 * O dicionário de dados de uma extensão (datadictionary/metadata.xml): os recursos que ela traz,
 * cada um registrado em TRDCON.
 */
public class DataDictionaryExporter {

	private List<String> resources = new ArrayList<String>();
	private Map<String, BigDecimal> nuControleMap = new LinkedHashMap<String, BigDecimal>();

	@SuppressWarnings("unchecked")
	public void loadFromStream(InputStream in) throws Exception {
		SAXBuilder sax = new SAXBuilder();
		sax.setFeature("http://xml.org/sax/features/external-general-entities", false);
		sax.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		for (Element resource : (List<Element>) sax.build(in).getRootElement().getChildren("resource")) {
			resources.add(resource.getAttributeValue("name"));
		}
	}

	/** Acha ou insere cada recurso em TRDCON, marcado com CONTROLE 'X'. */
	public void saveToDataBase(Connection conn) throws Exception {
		PreparedStatement find = conn.prepareStatement("SELECT NUCONTROLE FROM TRDCON WHERE NOME = ?");
		PreparedStatement mark = conn.prepareStatement("UPDATE TRDCON SET CONTROLE = 'X' WHERE NUCONTROLE = ?");
		PreparedStatement insert = conn.prepareStatement(
				"INSERT INTO TRDCON (NUCONTROLE, NOME, CONTROLE) SELECT COALESCE(MAX(NUCONTROLE), 0) + 1, ?, 'X' FROM TRDCON");
		try {
			for (String name : resources) {
				BigDecimal nuControle = findNuControle(find, name);
				if (nuControle == null) {
					insert.setString(1, name);
					insert.executeUpdate();
					nuControle = findNuControle(find, name);
				} else {
					mark.setBigDecimal(1, nuControle);
					mark.executeUpdate();
				}
				nuControleMap.put(name, nuControle);
			}
		} finally {
			EnvironmentUtil.close(find);
			EnvironmentUtil.close(mark);
			EnvironmentUtil.close(insert);
		}
	}

	private static BigDecimal findNuControle(PreparedStatement find, String name) throws Exception {
		find.setString(1, name);
		ResultSet rs = find.executeQuery();
		try {
			return rs.next() ? rs.getBigDecimal(1) : null;
		} finally {
			rs.close();
		}
	}

	public Map<String, BigDecimal> getNuControleMap() {
		return nuControleMap;
	}
}
