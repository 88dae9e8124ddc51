/*
 * Handles a JBoss installation laid out under server/default. The constructor derives the deploy
 * and conf directories and the mge-ds.xml path from the home directory, and reads the version from
 * the manifest of lib/jboss-system.jar. loadPorts reads the port arrangement back from
 * jboss-service.xml, and configurePorts rewrites that file from a bundled template. Both rely on
 * the ServiceBindingManager ServerName value having the form "ports-NN". Other methods clear
 * runtime directories, delete deployed services and touch a deployed file to redeploy it.
 */
package br.com.meldaria.skw.environment.servers;

import br.com.meldaria.skw.environment.DataSource;
import br.com.meldaria.skw.environment.servers.jboss.JBossMemorySetter;
import br.com.meldaria.skw.environment.upd.MsgHandler;
import br.com.meldaria.skw.environment.utils.EnvironmentUtil;
import br.com.meldaria.skw.environment.utils.FileUtil;
import br.com.meldaria.skw.environment.utils.VersionPattern;

import java.io.Console;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.List;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

public class JBossServer extends Server {

	private static final String RESOURCE_JBOSSSERVICE_TEMPLATE = "jboss/jboss-service-xml.resource";
	
	/**
	 * The marker is an XML comment, so if it stays in the template unreplaced the written file is
	 * still valid XML.
	 */
	private static final String VAR_JBOSS_PORTSCONFIG = "<!--ARRANJO_DE_PORTA_PADRAO-->";
	
	public static final String PATH_WS_SAR = "server/default/deploy/jbossws14.sar"; 
	
	public static final String PATH_CONF_DIR = "server/default/conf"; 
	
	public static final String PATH_DEPLOY_DIR = "server/default/deploy";
	
	public static final String FILENAME_SERVICE_XML = "jboss-service.xml";
	
	@Override
	public ServerType getType() {
		return ServerType.JBoss;
	}
	
	@Override 
	public void loadDataSource(MsgHandler msgHndlr) throws Exception {
		// When mge-ds.xml is absent, dataSource is left as it was and no handler is attached.
		if (mgeDsFile.exists()) {
			dataSource = DataSource.fromMgeDsXml(mgeDsFile);
			dataSource.setMsgHndl(msgHndlr);
		}
	}
	
	@Override
	public void afterDeploy(File deployedFile) throws Exception {

	}
	
	public JBossServer(File jbossHome, String name) {
		home = jbossHome;
		this.name = name;
		
		deploymentDir = new File(jbossHome, PATH_DEPLOY_DIR);
		configDir = new File(jbossHome, PATH_CONF_DIR);
		mgeDsFile = new File(deploymentDir, "mge-ds.xml");
		
		so = EnvironmentUtil.getSO();
		
		// Any failure is wrapped in IllegalStateException, so a home directory without that jar
		// cannot be turned into a server object. Such failures include a missing jar, a missing
		// manifest or an unparsable version.
		JarFile jarFile = null;
		try {
			jarFile = new JarFile(new File(jbossHome, "lib/jboss-system.jar"));
			Manifest manifest = jarFile.getManifest();
			String rawVersion = manifest.getMainAttributes().getValue("Specification-Version");
			
			description = "JBoss " + rawVersion;
			version = VersionPattern.MAJOR_MINOR_RELEASE.parse(rawVersion);
		} catch (Exception e) {
			throw new IllegalStateException("Não foi possível obter a versão do JBoss utilizado!", e);
		} finally {
			EnvironmentUtil.close(jarFile);
		}
	}

	@Override
	public void clearTmpFiles() {
		
		// Removes the log, tmp and work directories whole, and skips any that do not exist.
		File dirLog = getFile("server/default/log");
		File dirTmp = getFile("server/default/tmp");
		File dirWork = getFile("server/default/work");
		
		if (dirLog.exists())
			FileUtil.deleteDirectory(dirLog);
		if (dirTmp.exists())
			FileUtil.deleteDirectory(dirTmp);
		if (dirWork.exists())
			FileUtil.deleteDirectory(dirWork);
	}
	
	@Override
	public void loadPorts() throws Exception {

		InputStream in = null;
		
		try {
			// When the file is missing, the message is printed to the console if one is attached
			// and is also thrown.
			File serviceXml = new File(home, PATH_CONF_DIR + "/" + FILENAME_SERVICE_XML);
			if (!serviceXml.exists()) {
				StringBuilder errMsg = new StringBuilder();
				errMsg.append("\n\nERRO AO OBTER COFNIGURAÇÕES DO ARRANJO DE PORTAS DO SERVIDOR \"");
				errMsg.append(name);
				errMsg.append("\" cuja a instalacao esta em:\n");
				errMsg.append(home.getAbsolutePath());
				errMsg.append("\nPor favor reinstale-o ou caso o diretório do mesmo tenha sido removido selecione o servidor \"");
				errMsg.append(name);
				errMsg.append("\" e remova o registro na opção");
				errMsg.append("o:\n# Início >> Servidor >> [6] Cancelar registro do servidor\n\n");
				
				// no console is attached when not run from a terminal
				Console console = System.console();
				if (console != null) {
					console.printf("%s", errMsg.toString());
				}
				
				throw new IllegalStateException(errMsg.toString());
			}
			
			in = new FileInputStream(serviceXml);
			SAXBuilder sax = new SAXBuilder();
			sax.setFeature("http://xml.org/sax/features/external-general-entities", false);
			sax.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			sax.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			Document doc = sax.build(in);
			List<Element> mbeans = doc.getRootElement().getChildren("mbean");
			// PORTS_00 is the default. It stays when there is no binding-manager mbean or no
			// ServerName attribute, or when the number is not 01 to 03. For example, "ports-02"
			// gives PORTS_02, while "ports-07" leaves PORTS_00. A later matching attribute
			// overrides an earlier one.
			ports = Arranje.PORTS_00;
			for (Element mbean : mbeans) {
				if ("org.jboss.services.binding.ServiceBindingManager"
						.equals(mbean.getAttributeValue("code"))) {
					List<Element> attsList = mbean.getChildren("attribute");
					for (Element attElem : attsList) {
						if ("ServerName".equals(attElem.getAttributeValue("name"))) {
							Pattern p = Pattern.compile("ports-(\\d\\d)");
							Matcher m = p.matcher(attElem.getText());
							if (m.find()) {
								if ("01".equals(m.group(1))) {
									ports = Arranje.PORTS_01;
								} else if ("02".equals(m.group(1))) {
									ports = Arranje.PORTS_02;
								} else if ("03".equals(m.group(1))) {
									ports = Arranje.PORTS_03;
								}
							}
						}
					}
				}
			}
		} finally {
			EnvironmentUtil.close(in);
		}
	}
	
	@Override
	public void configurePorts(Arranje ports) throws Exception {
		// The file is always rewritten from the template. For PORTS_00 the marker comment stays,
		// so no binding-manager mbean is added and loadPorts will read PORTS_00 back.
		String jbossService = FileUtil.readStream(JBossServer.class
			.getResourceAsStream(RESOURCE_JBOSSSERVICE_TEMPLATE));

		if (ports != Arranje.PORTS_00) {
			String portsElemnt = getPortsElement(ports);
			jbossService = jbossService.replace(VAR_JBOSS_PORTSCONFIG, portsElemnt);
		}
		
		FileUtil.writeFile(jbossService, new File(getConfigDir(), FILENAME_SERVICE_XML));
	}
	
	/**
	 * The null branch is reached only for PORTS_00, which configurePorts never passes here.
	 */
	private String getPortsElement(Arranje ports) {
		String portsStr;
		switch (ports) {
			case PORTS_01:
				portsStr = "ports-01";
				break;
			case PORTS_02:
				portsStr = "ports-02";
				break;
			case PORTS_03:
				portsStr = "ports-03";
				break;
			default:
				portsStr = null;
		}
		
		StringBuilder stb = new StringBuilder();
	    stb.append("\n\t\t <mbean code=\"org.jboss.services.binding.ServiceBindingManager\" name=\"jboss.system:service=ServiceBindingManager\"> ");
	    stb.append("\n\t     <attribute name=\"ServerName\">");
	    stb.append(portsStr);
	    stb.append("</attribute> ");
	    stb.append("\n\t     <attribute name=\"StoreURL\">${jboss.home.url}/docs/examples/binding-manager/sample-bindings.xml</attribute> ");
	    stb.append("\n\t     <attribute name=\"StoreFactoryClassName\"> ");
	    stb.append("\n\t       org.jboss.services.binding.XMLServicesStoreFactory ");
	    stb.append("\n\t     </attribute> ");
	    stb.append("\n\t   </mbean>\t ");
		
		return stb.toString();
	}
	
	/**
	 * Returns true whenever the sar no longer exists afterwards, whether it was deleted now or was
	 * never there. INFO is shown only when a deletion happened in this call.
	 */
	public boolean deleteJbossWsSar(MsgHandler msgHndl) {
		
		File sar = new File(home, PATH_WS_SAR);
		
		if (sar.exists() && FileUtil.deleteDirectory(sar)) {
			msgHndl.showMsg(MsgHandler.MsgType.INFO, "Removendo serviço obsoleto do JBoss: " 
				+ sar.getName());
		}
		
		if (sar.exists()) {
			msgHndl.showMsg(MsgHandler.MsgType.ERROR, "Falha ao deletar o arquivo:\n "
				+ sar.getAbsolutePath()
				+ "\n SERÁ NECESSÁRIO TENTAR NOVAMENTE OU DELETAR ESTE ARQUIVO MANUALMENTE! "
			);					
			return false;
		}
		
		return true;
	}

	@Override
	public ServerMemorySetter getMemorySetter(MsgHandler msgHndlr) {
		return new JBossMemorySetter(home, msgHndlr);
	}

	@Override
	public void redeploy(File deployedFile) throws Exception {
		deployedFile.setLastModified(System.currentTimeMillis());
	}
	
	/**
	 * Deletes the deploy directory's http-invoker.sar if it exists; nothing happens when it is
	 * absent.
	 */
	public static void removeHttpInvoker(JBossServer jbossServer) throws Exception {
		
		File httpInvokerSar = new File(jbossServer.getHome(), "server/default/deploy/http-invoker.sar");
		 
		if (httpInvokerSar.exists()) {
			FileUtil.delete(httpInvokerSar);
		}
	}

}
