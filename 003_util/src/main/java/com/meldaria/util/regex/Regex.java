/*
 * Compiles a pattern with either java.util.regex or RE2/J and hands out matchers whose
 * long-running calls are watched. compile takes the engine from its argument, else from the
 * meldaria.regex.implementacao system property, else Java. matcher wraps the engine's matcher in a
 * RegexMatcherJava or RegexMatcherRe2j, which registers each monitored call with the shared
 * RegexMonitorRunnable. A daemon thread started at class load scans those calls and prints
 * diagnostics for slow ones, but never interrupts them.
 */
package com.meldaria.util.regex;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class Regex {
	/**
	 * Chave da property com o nome da implementacao java a ser usada nas expressoes
	 * regulares. Se nao definida, sera usada java.util.regex
	 */
	public static final String KEYPROP_REGEX_IMPL = "meldaria.regex.implementacao";
	public static final String IMPL_JAVA = "java.util.regex";
	public static final String IMPL_RE2J = "com.google.re2j";
	/**
	 * Must stay declared above the static block, because static initializers run in textual order
	 * and the block hands this instance to the monitor thread.
	 */
	private static RegexMonitorRunnable regexMonitor = new RegexMonitorRunnable();

	public static Regex compile(String regex, int flags, String implementacao) {
		// existe property e ela é usada somente quando
		// chamada sem implementação.
		if (implementacao == null) {
			implementacao = System.getProperty(KEYPROP_REGEX_IMPL);
		}
		if (implementacao == null) {
			// no estado da arte, o default será java
			implementacao = IMPL_JAVA;
		}
		Regex r = new Regex();

		r.regex = regex;
		// Flags always arrive in java.util.regex terms and are translated only for RE2/J; any
		// implementation name other than the RE2/J one compiles with Java.
		r.flags = (IMPL_RE2J.equals(implementacao)) ? convertToRe2jFlags(flags): flags;  
		r.impl = implementacao;

		if (IMPL_RE2J.equals(r.impl)) {
			r.pRe2j = com.google.re2j.Pattern.compile(r.regex, r.flags);
		} else {
			r.pJava = java.util.regex.Pattern.compile(r.regex, r.flags);
		}
		return r;
	}

	public static Regex compile(String regex, int flags) {
		return compile(regex, flags, null);
	}

	public static Regex compile(String regex) {
		return compile(regex, 0, null);
	}


	private String regex;
	private String impl;
	private int flags;

	private com.google.re2j.Pattern pRe2j;
	private java.util.regex.Pattern pJava;

	static {
		Thread t = new Thread(regexMonitor, "Monitor Regex");
		// Daemon, so the endless monitor loop does not keep the JVM alive.
		t.setDaemon(true);
		t.start();
	}

	private Regex() {
	}
	
	public RegexMatcher matcher(CharSequence input) {
		RegexMatcher m = null;
		
		
		if (IMPL_RE2J.equals(impl)) {
			com.google.re2j.Matcher mRe2j = pRe2j.matcher(input);
			m = new RegexMatcherRe2j(input, mRe2j, regexMonitor, IMPL_RE2J);
		} else {
			java.util.regex.Matcher mJava = pJava.matcher(input);
			m = new RegexMatcherJava(input, mJava, regexMonitor, IMPL_JAVA);				
		}
		
		return m;
	}

	public interface MonitoredCall {
		Object doIt();
	}
	public interface RegexMonitor {
		Object monitore(String regex, CharSequence input, String impl, MonitoredCall c);		
	}

	/**
	 * Registry of in-flight matcher calls, keyed by thread name and id so each thread has one
	 * entry at a time, plus the loop that inspects them.
	 */
	static class RegexMonitorRunnable implements RegexMonitor, Runnable {
		/**
		 * Thresholds in milliseconds, read once from system properties: past LIMITE (3000 by
		 * default) an active operation is dumped once with its stack, and past RUN_LIMITE (120000)
		 * it is reported again and dropped from the registry.
		 */
		private static final long LIMITE = Long.parseLong(System.getProperty("skw.regex.dumplimit", "3000")); 
		private static final long RUN_LIMITE = Long.parseLong(System.getProperty("skw.regex.runlimit", "120000"));

		private Map<String, RegexOperation> operations = new HashMap<String, RegexOperation>();

		@Override
		public Object monitore(String regex, CharSequence input, String impl, MonitoredCall c) {
			Object ret = null;

			Thread t = Thread.currentThread();
			String key = t.getName() + ":" + t.getId();
			RegexOperation rop = new RegexOperation(regex, input, t, impl);
			try {
				synchronized (regexMonitor.operations) {
					// Wakes the monitor thread, which waits while the registry is empty.
					regexMonitor.operations.put(key, rop);
					regexMonitor.operations.notifyAll();
				}

				ret = c.doIt();

				return ret;
			} finally {
				// Cleared before removal, so a monitor pass already holding a copy of this
				// operation skips printing it.
				rop.active.set(false);
				synchronized (regexMonitor.operations) {
					regexMonitor.operations.remove(key);
				}
			}
		}

		public void run() {
			try {
				while (!Thread.currentThread().isInterrupted()) {
					Collection<RegexOperation> localCopy = null;
					synchronized (regexMonitor.operations) {
						while (regexMonitor.operations.isEmpty()) {
							regexMonitor.operations.wait();
						}
						// The entries are copied under the lock so the slow printing does not
						// block threads registering or removing calls.
						localCopy = new ArrayList<RegexOperation>(regexMonitor.operations.values());
					}

					if (localCopy != null) {
						long now = System.currentTimeMillis();
						for (RegexOperation op : localCopy) {
							if (now - op.start > LIMITE) {
								//se passou do limite, dumpa os principais dados.
								if (!op.dumped) {
									if (op.active.get()) {
										System.out.println("****************************************************");
										System.out.println("Regex limite overhead: " + op.owner.getName());
										System.out.println("Pattern:  " + op.regex);
										System.out.println("Input:  [" + op.input.toString() + "]");
										System.out.println("Implementation:  [" + op.impl + "]");
										System.out.println("\n");
										for (StackTraceElement stackTrace : op.owner.getStackTrace()) {
											System.out.println("\t" + stackTrace.toString());
										}
										System.out.println("****************************************************");
									}
									op.dumped = true;
								}

								if ((now - op.start) > RUN_LIMITE) {
									if (op.active.get()) {
									System.out.println("****************************************************");
									System.out.println("Regex thread finalized: " + op.owner.getName());
									System.out.println("Pattern:  " + op.regex);
									System.out.println("Input:  [" + op.input.toString() + "]");
									System.out.println("Implementation:  [" + op.impl + "]");
									System.out.println("****************************************************");
									}
									
									// Dropping the entry only stops further reports; the matcher
									// call keeps running in its own thread.
									synchronized (regexMonitor.operations) {
										String key = op.owner.getName() + ":" + op.owner.getId();
										regexMonitor.operations.remove(key);
									}
								}
							}
						}
					}
					// While any entry is registered the loop never waits, so it rescans
					// continuously, yielding between passes.
					Thread.yield();
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				System.out.println(Thread.currentThread().getName() + " finalized!");
			}
		}
	}

	/**
	 * State of one monitored call; dumped is used only by the monitor thread, while the owning
	 * thread clears active when the call ends.
	 */
	private static class RegexOperation {
		private long start;
		private Thread owner;
		private boolean dumped;
		private String regex;
		private CharSequence input;
		private String impl;
		private AtomicBoolean active = new AtomicBoolean(true);

		public RegexOperation(String regex, CharSequence input, Thread t, String impl) {
			this.regex = regex;
			this.input = input;
			this.owner = t;
			this.start = System.currentTimeMillis();
			this.impl = impl;
		}
	}
	/**
	 * Only CASE_INSENSITIVE, MULTILINE and DOTALL carry over, so CASE_INSENSITIVE | COMMENTS
	 * becomes RE2/J CASE_INSENSITIVE alone.
	 */
	private static int convertToRe2jFlags(int flag) {
		int realValue = 0;
		if ((flag & java.util.regex.Pattern.CASE_INSENSITIVE) != 0)
			realValue |= com.google.re2j.Pattern.CASE_INSENSITIVE;
		if ((flag & java.util.regex.Pattern.MULTILINE) != 0)
			realValue |= com.google.re2j.Pattern.MULTILINE;
		if ((flag & java.util.regex.Pattern.DOTALL) != 0)
			realValue |= com.google.re2j.Pattern.DOTALL;

		return realValue;
	}	

}
