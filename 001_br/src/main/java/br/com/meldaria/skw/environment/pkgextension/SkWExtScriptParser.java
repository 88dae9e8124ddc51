/*
 * Splits a SQL script text into numbered DBScript entries. Each entry starts at a header comment
 * and ends at a terminator line: a slash line for Oracle, or a GO line otherwise. BLOCK_PATTERN
 * finds each block. The header's "Name: value" lines fill the DBScript fields, and the text after
 * the header, up to the last terminator, becomes the SQL.
 */
package br.com.meldaria.skw.environment.pkgextension;

import br.com.meldaria.skw.environment.upd.db.DBScript;
import br.com.meldaria.skw.environment.utils.EnvironmentUtil;
import br.com.meldaria.skw.environment.utils.FileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SkWExtScriptParser{
	/**
	 * A block starts at a line whose comment opens with Requer, NomeObjeto, TipoObjeto, NomeTabela
	 * or Executar plus a colon. It runs lazily to the first later line starting with "/" not
	 * followed by "*", or with GO, in any case.
	 */
	private static final String REGEX_BLOCK = "^(\\s*)\\/\\*(\\s*)(Requer|NomeObjeto|TipoObjeto|NomeTabela|Executar)\\s*:.*?^(\\s*)(\\/[^*]?|GO)";  
	public static final Pattern BLOCK_PATTERN = Pattern.compile(REGEX_BLOCK, Pattern.CASE_INSENSITIVE + Pattern.MULTILINE + Pattern.DOTALL);
	/** Finds the last GO of a text, in any case, as BLOCK_PATTERN accepts it. */
	private static final Pattern LAST_GO_PATTERN = Pattern.compile(".*(GO)", Pattern.CASE_INSENSITIVE + Pattern.DOTALL);

	public static void main(String[] args) throws Exception {
		File scriptFile =	new File("D:\\temp\\oracle.sql");

		InputStream sqlIn = null;
		try{
			sqlIn = new FileInputStream(scriptFile);
			List<DBScript> lista1 = parse(sqlIn, true);
			
			for(DBScript s: lista1){
				System.out.println(s.getNomeObjeto() + "||||");
				System.out.println(s.getNomeTabela() + "||||");
				System.out.println(s.getTipoObjeto() + "||||");
			}
		}finally{
			EnvironmentUtil.close(sqlIn);
		}
	}
	
	public static List<DBScript> parse(InputStream in, boolean oracle) throws Exception {
		List<DBScript> scripts = new ArrayList<DBScript>();			
		String scritpsStr = FileUtil.readStream(in);
		Matcher matcher = BLOCK_PATTERN.matcher(scritpsStr);
		DBScript dbScript;
		String block, header, scriptValue, sqlScript, line, name, value;
		int index;
		int i = 0;
		while (matcher.find()){
			// numScript is 1-based and follows the order of the matches in the text.
			i++;
			block = matcher.group();
			int headerBeginIndex = block.indexOf("/*") + 2;
			int headerEndIndex = block.indexOf("*/");
			header = block.substring(headerBeginIndex, headerEndIndex);

			dbScript = new DBScript();
			dbScript.setNumScript(i);
			StringTokenizer st = new StringTokenizer(header, "\n");
			while (st.hasMoreTokens()) {
				line = st.nextToken();
				// The header is split only on "\n", so a trailing "\r" stays on each line until
				// trim() removes it; blank lines are skipped.
				if ("".equals(line.trim())) {
					continue;
				}

				index = line.indexOf(":");
				if (index == -1) {
					// Any non-blank header line without a colon rejects the whole parse, not just
					// this block.
					throw new Exception("A linha '" + line + "' não parece estar no formato correto.");
				}

				name = line.substring(0, index).trim();
				value = line.substring(index + 1).trim();
				
				// Names are matched in any case; Requer and unknown names are accepted but not
				// stored.
				if ("NomeObjeto".equalsIgnoreCase(name)) {
					dbScript.setNomeObjeto(value);
				} else if ("TipoObjeto".equalsIgnoreCase(name)) {
					dbScript.setTipoObjeto(value);
				}else if ("NomeTabela".equalsIgnoreCase(name)) {
					dbScript.setNomeTabela(value);
				}else if ("Executar".equalsIgnoreCase(name)) {
					dbScript.setExecutar(value);
				}
			}

			int endIndex = -1;

			scriptValue = block.substring(headerEndIndex + 2);
			if (oracle) {
				endIndex = scriptValue.lastIndexOf("/");
			} else {
				Matcher goMatcher = LAST_GO_PATTERN.matcher(scriptValue);
				endIndex = goMatcher.find() ? goMatcher.start(1) : -1;
			}

			if (endIndex < 0) {
				throw new IllegalStateException("Script não encerrado adequadamente: " + dbScript.getId());
			}

			sqlScript = scriptValue.substring(0, endIndex);
			dbScript.setScript(sqlScript);

			scripts.add(dbScript);
		}
		
		return scripts;
	}
}
