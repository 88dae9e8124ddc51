package br.com.meldaria.skw.environment.upd.db;

public class DBScriptError {

	private DBScript dbScript;
	private Throwable error;

	public DBScriptError(DBScript dbScript, Throwable error) {
		this.dbScript = dbScript;
		this.error = error;
	}

	public DBScript getDbScript() {
		return dbScript;
	}

	public Throwable getError() {
		return error;
	}
}
