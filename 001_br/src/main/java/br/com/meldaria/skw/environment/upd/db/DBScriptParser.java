package br.com.meldaria.skw.environment.upd.db;

import br.com.meldaria.skw.environment.pkgextension.SkWExtScriptParser;
import br.com.meldaria.skw.environment.utils.FileUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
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
		String text = FileUtil.readFile(file);
		List<DBScript> scripts = SkWExtScriptParser.parse(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)), oracle);

		Matcher blocks = SkWExtScriptParser.BLOCK_PATTERN.matcher(text);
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
