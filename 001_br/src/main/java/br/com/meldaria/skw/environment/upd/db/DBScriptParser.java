package br.com.meldaria.skw.environment.upd.db;

import br.com.meldaria.skw.environment.pkgextension.SkWExtScriptParser;
import br.com.meldaria.skw.environment.utils.EnvironmentUtil;
import br.com.meldaria.skw.environment.utils.FileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.List;
import java.util.regex.Matcher;

/**
 * Lê os scripts de atualização de um arquivo, no formato de blocos de SkWExtScriptParser: um
 * arquivo numa pasta "oracle" termina os blocos com "/", os demais com "GO". Além das chaves que
 * SkWExtScriptParser lê, o cabeçalho dá Requer, Ocorrencia, Nome e Wge.
 */
public class DBScriptParser {

	public List<DBScript> parse(File file) throws Exception {
		boolean oracle = "oracle".equalsIgnoreCase(file.getAbsoluteFile().getParentFile().getName());
		List<DBScript> scripts;
		InputStream in = new FileInputStream(file);
		try {
			scripts = SkWExtScriptParser.parse(in, oracle);
		} finally {
			EnvironmentUtil.close(in);
		}

		Matcher blocks = SkWExtScriptParser.BLOCK_PATTERN.matcher(FileUtil.readFile(file));
		for (DBScript dbScript : scripts) {
			blocks.find();
			String block = blocks.group();
			String header = block.substring(block.indexOf("/*") + 2, block.indexOf("*/"));
			for (String line : header.split("\n")) {
				int index = line.indexOf(':');
				if (index < 0) {
					continue;
				}
				String name = line.substring(0, index).trim();
				String value = line.substring(index + 1).trim();
				if ("Requer".equalsIgnoreCase(name)) {
					dbScript.setRequer(new BigDecimal(value));
				} else if ("Ocorrencia".equalsIgnoreCase(name)) {
					dbScript.setOcorrencia(new BigDecimal(value));
				} else if ("Nome".equalsIgnoreCase(name)) {
					dbScript.setNome(value);
				} else if ("Wge".equalsIgnoreCase(name)) {
					dbScript.setWge(value);
				}
			}
		}
		return scripts;
	}
}
