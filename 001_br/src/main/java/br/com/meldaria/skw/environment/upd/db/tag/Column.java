package br.com.meldaria.skw.environment.upd.db.tag;

public class Column {

	private String name;

	public Column(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
