package br.com.meldaria.skw.environment.servers.jboss;

import br.com.meldaria.skw.environment.servers.ServerMemorySetter;
import br.com.meldaria.skw.environment.upd.MsgHandler;

import java.io.File;

public class JBossMemorySetter implements ServerMemorySetter {

	private File home;
	private MsgHandler msgHndl;

	public JBossMemorySetter(File home, MsgHandler msgHndl) {
		this.home = home;
		this.msgHndl = msgHndl;
	}
}
