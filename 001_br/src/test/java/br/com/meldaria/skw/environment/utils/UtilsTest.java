/*
 * Tests ApplicationServerUtil.getSystemEar, which is expected to pick the single system EAR in a
 * folder, and the default console handlers for messages and database script errors. System.out is
 * captured through Fixtures.captureOut. System.err is swapped for a buffer and restored in a
 * finally block, so later tests still print normally.
 */
package br.com.meldaria.skw.environment.utils;

import static org.junit.Assert.*;

import br.com.meldaria.skw.environment.Fixtures;
import br.com.meldaria.skw.environment.upd.MsgHandler.MsgType;
import br.com.meldaria.skw.environment.upd.db.DBErrorHandler.Answer;
import br.com.meldaria.skw.environment.upd.db.DBScript;
import br.com.meldaria.skw.environment.upd.db.DBScriptError;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UtilsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void systemEar() throws Exception {
		File dir = tmp.newFolder();
		new File(dir, "outro.ear").createNewFile();
		new File(dir, "MeldariaW.txt").createNewFile();
		// Neither a differently named .ear nor a MeldariaW file with another extension counts, so
		// with no match the lookup gives null.
		assertNull(ApplicationServerUtil.getSystemEar(dir));
		File ear = new File(dir, "MeldariaW-3.4.ear");
		ear.createNewFile();
		assertEquals(ear, ApplicationServerUtil.getSystemEar(dir));
		// A second match that differs only in case makes the lookup ambiguous, and the exception
		// message must name both files.
		new File(dir, "meldariaw.ear").createNewFile();
		try {
			ApplicationServerUtil.getSystemEar(dir);
			fail();
		} catch (IllegalStateException e) {
			assertTrue(e.getMessage().contains("MeldariaW-3.4.ear") && e.getMessage().contains("meldariaw.ear"));
		}
	}

	@Test
	public void defaultHandlers() throws Exception {
		PrintStream err = System.err;
		ByteArrayOutputStream errOut = new ByteArrayOutputStream();
		System.setErr(new PrintStream(errOut));
		String out;
		try {
			out = Fixtures.captureOut(() -> {
				new DefaultMsgHandler().showMsg(MsgType.WARN, "cuidado");
				new DefaultMsgHandler().showMsg(MsgType.ERROR, "falhou", new IllegalStateException("causa"));
			});
		} finally {
			System.setErr(err);
		}
		assertEquals("[WARN] cuidado\n[ERROR] falhou\n", out.replace("\r", ""));
		assertTrue(errOut.toString().contains("IllegalStateException: causa"));

		DBScript script = new DBScript();
		script.setNumScript(3);
		DefaultDbErrorHandler handler = new DefaultDbErrorHandler();
		// An array carries the results out of the lambda, since captured locals must be
		// effectively final. Both answers are expected to be ABORT.
		final Answer[] answers = new Answer[2];
		out = Fixtures.captureOut(() -> {
			answers[0] = handler.onScriptError(new DBScriptError(script, new Exception()));
			answers[1] = handler.onTestConnectionFail(null, null, new Exception());
		});
		assertEquals(Answer.ABORT, answers[0]);
		assertEquals(Answer.ABORT, answers[1]);
		assertTrue(out, out.contains("ignorado o script 3") && out.contains("Teste de conexão falhous"));
	}
}
