package br.com.meldaria.skw.environment.servers;

import br.com.meldaria.skw.environment.DataSource;
import br.com.meldaria.skw.environment.upd.MsgHandler;

import java.io.File;

/**
 * Servidor de aplicação onde o sistema está instalado.
 */
public abstract class Server {

	public enum ServerType {
		JBoss
	}

	protected File home;
	protected String name;
	protected File deploymentDir;
	protected File configDir;
	protected File mgeDsFile;
	protected String so;
	protected String description;
	protected String version;
	protected DataSource dataSource;
	protected Arranje ports;

	/** O servidor instalado na pasta: um JBoss quando ela tem lib/jboss-system.jar. */
	public static Server instance(File home) {
		if (new File(home, "lib/jboss-system.jar").exists()) {
			return new JBossServer(home, home.getName());
		}
		throw new IllegalArgumentException("Não há servidor de aplicação conhecido em " + home.getAbsolutePath());
	}

	public abstract ServerType getType();

	public abstract void loadDataSource(MsgHandler msgHndlr) throws Exception;

	public abstract void afterDeploy(File deployedFile) throws Exception;

	public abstract void clearTmpFiles();

	public abstract void loadPorts() throws Exception;

	public abstract void configurePorts(Arranje ports) throws Exception;

	public abstract ServerMemorySetter getMemorySetter(MsgHandler msgHndlr);

	public abstract void redeploy(File deployedFile) throws Exception;

	public File getHome() {
		return home;
	}

	public String getName() {
		return name;
	}

	public File getConfigDir() {
		return configDir;
	}

	public File getDeploymentDir() {
		return deploymentDir;
	}

	public File getFile(String path) {
		return new File(home, path);
	}

	public DataSource getDataSource() {
		return dataSource;
	}

	public Arranje getPorts() {
		return ports;
	}

	public String getDescription() {
		return description;
	}

	public String getVersion() {
		return version;
	}
}
