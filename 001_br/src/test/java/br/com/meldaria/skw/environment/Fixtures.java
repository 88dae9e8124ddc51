/*
 * Test helpers that build on-disk fixtures (text files, zip archives from string maps, a minimal
 * JBoss home tree), open Oracle JDBC connections by SID on localhost, capture standard output
 * around a callback, count this process's open handles on a file, and collect handler messages as
 * strings. The static helpers share no state, and each Messages instance keeps its own list.
 */
package br.com.meldaria.skw.environment;

import br.com.meldaria.skw.environment.upd.MsgHandler;
import br.com.meldaria.skw.environment.utils.FileUtil;

import com.meldaria.util.ZipUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

/** Folders, files and databases that the tests make. */
public class Fixtures {

	public static File write(File file, String content) throws Exception {
		// Missing parent folders are created first, so a path deep inside a fresh temporary folder
		// can be written; the file must have a parent path.
		file.getParentFile().mkdirs();
		FileUtil.writeFile(content, file);
		return file;
	}

	public static File zip(File file, Map<String, String> entries) throws Exception {
		// The map is passed to ZipUtils.zip in the caller's entry order, and each value is encoded
		// as UTF-8.
		Map<String, byte[]> contents = new LinkedHashMap<String, byte[]>();
		for (Map.Entry<String, String> e : entries.entrySet()) {
			contents.put(e.getKey(), e.getValue().getBytes(StandardCharsets.UTF_8));
		}
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), ZipUtils.zip(contents));
		return file;
	}

	/** A JBoss installation: lib/jboss-system.jar with its version, server/default/deploy and conf. */
	public static File jbossHome(File home) throws Exception {
		new File(home, "server/default/deploy").mkdirs();
		new File(home, "server/default/conf").mkdirs();
		new File(home, "lib").mkdirs();
		Manifest manifest = new Manifest();
		// The jar gets no entries; only its manifest carries the version "4.0.5.GA", which
		// JBossServerTest expects back as description "JBoss 4.0.5.GA" and version "4.0.5".
		manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		manifest.getMainAttributes().put(Attributes.Name.SPECIFICATION_VERSION, "4.0.5.GA");
		new JarOutputStream(new FileOutputStream(new File(home, "lib/jboss-system.jar")), manifest).close();
		return home;
	}

	public static Connection oracle(String sid) throws Exception {
		// Each call opens a new connection on port 1521, and the shown tests each pass their own
		// SID, so every test works against a separate database.
		return DriverManager.getConnection("jdbc:oracle:thin:@localhost:1521:" + sid, "u", "p");
	}

	public static String captureOut(Action action) throws Exception {
		PrintStream old = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Autoflush is on and the charset is fixed to UTF-8, so everything printed by the action
		// is already in the buffer and decodes with the same charset when read back.
		System.setOut(new PrintStream(out, true, "UTF-8"));
		try {
			action.run();
		} finally {
			System.setOut(old);
		}
		return out.toString("UTF-8");
	}

	/** How many of this process's open file handles point at the file (Linux's /proc/self/fd). */
	public static int openHandles(File file) throws Exception {
		File target = file.getCanonicalFile();
		int n = 0;
		// Each entry under /proc/self/fd is a link that getCanonicalFile resolves to its target,
		// so two descriptors on the same file count twice; tests expect 0 to show the code under
		// test closed its streams.
		for (File fd : new File("/proc/self/fd").listFiles()) {
			if (fd.getCanonicalFile().equals(target)) {
				n++;
			}
		}
		return n;
	}

	public interface Action {
		void run() throws Exception;
	}

	/** Keeps each message as "TYPE text". */
	public static class Messages implements MsgHandler {
		/**
		 * Public so tests can read or clear it; entries look like "WARN text", and toString gives
		 * "[a, b]", which the tests match with contains or endsWith.
		 */
		public final List<String> list = new ArrayList<String>();

		public void showMsg(MsgType type, String msg) {
			list.add(type + " " + msg);
		}

		public void showMsg(MsgType type, String msg, Throwable e) {
			// The throwable's message is appended after " | ", so a throwable without a message
			// shows as "null"; e itself must not be null.
			list.add(type + " " + msg + " | " + e.getMessage());
		}

		public String toString() {
			return list.toString();
		}
	}
}
