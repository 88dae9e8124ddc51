package br.com.meldaria.skw.environment.upd.db;

import br.com.meldaria.skw.environment.DataSource;

import java.io.File;

public interface DBErrorHandler {

	enum Answer {
		RETRY, IGNORE, ABORT
	}

	Answer onScriptError(DBScriptError dbScriptError);

	Answer onTestConnectionFail(DataSource mgeDs, File mgeDsXml, Throwable e);
}
