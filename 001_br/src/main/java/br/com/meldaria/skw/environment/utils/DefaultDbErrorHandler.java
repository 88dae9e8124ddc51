/*
 * Console implementation of DBErrorHandler: each callback prints a Portuguese message to standard
 * output, the script-error one including the script number, and answers ABORT.
 */
package br.com.meldaria.skw.environment.utils;

import br.com.meldaria.skw.environment.DataSource;
import br.com.meldaria.skw.environment.upd.db.DBErrorHandler;
import br.com.meldaria.skw.environment.upd.db.DBScriptError;

import java.io.File;

public class DefaultDbErrorHandler implements DBErrorHandler{

	@Override
	public Answer onScriptError(DBScriptError dbScriptError) {
		System.out.println("Por causa de erros na execução está sendo ignorado o script " + dbScriptError.getDbScript().getNumScript());
		return Answer.ABORT;
	}

	@Override
	public Answer onTestConnectionFail(DataSource mgeDs, File mgeDsXml, Throwable e) {
		System.out.println("Teste de conexão falhous");
		return Answer.ABORT;
	}

}
