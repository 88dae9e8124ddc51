package br.com.meldaria.skw.environment.upd;

public interface MsgHandler {

	enum MsgType {
		INFO, WARN, ERROR, DEBUG
	}

	void showMsg(MsgType type, String msg);

	void showMsg(MsgType type, String msg, Throwable e);
}
