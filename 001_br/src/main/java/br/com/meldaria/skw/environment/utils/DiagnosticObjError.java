package br.com.meldaria.skw.environment.utils;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Um problema achado no diagnóstico do dicionário de dados: o objeto e os detalhes (título e
 * descrição).
 */
public class DiagnosticObjError {

	public enum Type {
		Tabela
	}

	private String name;
	private Type type;
	private Map<String, String> details = new LinkedHashMap<String, String>();

	public DiagnosticObjError(String name, Type type) {
		this.name = name;
		this.type = type;
	}

	public void addDeTail(String title, String detail) {
		details.put(title, detail);
	}

	public String getName() {
		return name;
	}

	public Type getType() {
		return type;
	}

	public Map<String, String> getDetails() {
		return details;
	}
}
