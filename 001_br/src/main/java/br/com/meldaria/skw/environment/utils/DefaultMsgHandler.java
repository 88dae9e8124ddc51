/*
 * Console MsgHandler that prints each message as "[TYPE] message" to standard output; the overload
 * taking a Throwable prints the same line, then the throwable's stack trace.
 */
package br.com.meldaria.skw.environment.utils;

import br.com.meldaria.skw.environment.upd.MsgHandler;

public class DefaultMsgHandler implements MsgHandler{

	@Override
	public void showMsg(MsgType type, String msg) {
		StringBuilder stb = new StringBuilder();
		stb.append("[");
		stb.append(type);
		stb.append("] ");
		stb.append(msg);
		System.out.println(stb.toString());
	}

	@Override
	public void showMsg(MsgType type, String msg, Throwable e) {
		showMsg(type, msg);
		e.printStackTrace();
	}

}
