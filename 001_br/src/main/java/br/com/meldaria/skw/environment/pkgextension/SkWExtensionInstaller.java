/*
 * Installs new ".ext" packages from a folder into the system EAR and the database. It first reads
 * the EAR's version properties, its vendor-key properties and its list of installed extensions. It
 * keeps only extensions not yet installed that pass the version and signature checks. It then
 * builds a temporary EAR: the original entries, plus each extension's ejb/web/lib entries under an
 * "<id>/" prefix, registered as modules in application.xml. For each extension it runs its SQL
 * scripts through SkWExtScriptParser and ScriptRunner, loads its data dictionary and writes its
 * license control properties. Last it writes the two XML registries and swaps the temporary EAR in
 * for the deployed one.
 */
package br.com.meldaria.skw.environment.pkgextension;

import br.com.meldaria.skw.environment.DataSource;
import br.com.meldaria.skw.environment.pkgextension.metadata.QueryManager;
import br.com.meldaria.skw.environment.servers.Server;
import br.com.meldaria.skw.environment.upd.MsgHandler;
import br.com.meldaria.skw.environment.upd.MsgHandler.MsgType;
import br.com.meldaria.skw.environment.upd.db.DBErrorHandler;
import br.com.meldaria.skw.environment.upd.db.DBScript;
import br.com.meldaria.skw.environment.upd.db.ScriptRunner;
import br.com.meldaria.skw.environment.utils.ApplicationServerUtil;
import br.com.meldaria.skw.environment.utils.DefaultDbErrorHandler;
import br.com.meldaria.skw.environment.utils.DefaultMsgHandler;
import br.com.meldaria.skw.environment.utils.EnvironmentUtil;
import br.com.meldaria.skw.environment.utils.FileUtil;
import br.com.meldaria.skw.environment.utils.VersionPattern;

import com.meldaria.util.XMLUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.text.SimpleDateFormat;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.apache.commons.codec.digest.DigestUtils;
import org.jdom.Comment;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

public class SkWExtensionInstaller {

	/**
	 * Used as NOME values of control properties, both in the upserts and in
	 * resetLicenseResourcesControlColumn.
	 */
	private static final String MODULE_NAME = "MI_S4W8LB";
	private static final String OPTIONAL_NAME = "OI_S4W8LB";
	
	/**
	 * Formats the install-datetime attribute stamped on each installed extension.
	 */
	public static SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss"); 
	/**
	 * The EAR is assembled here as "earExt_<start millis>" before it replaces the deployed one.
	 */
	private static File TMP_DIR = new File(System.getProperty("java.io.tmpdir"));
	/**
	 * Copy buffer shared by every putEntry call; each read moves at most 1024 bytes.
	 */
	private static byte[] BUF = new byte[1024];
	
	private File earFile;
	private File extensionsDir;
	private MsgHandler msgHndl;
	private DBErrorHandler dbErrorHndl;
	private DataSource ds;
	
	/**
	 * Argumentos: a pasta do servidor e a pasta das extensões.
	 */
	public static void main(String[] args) throws Exception {
		MsgHandler msgHndl = new DefaultMsgHandler();
		Server server = Server.instance(new File(args[0]));
		server.loadDataSource(msgHndl);
		File ear = ApplicationServerUtil.getSystemEar(server.getDeploymentDir());
		new SkWExtensionInstaller(ear, new File(args[1]), server.getDataSource(), msgHndl, new DefaultDbErrorHandler()).execute(false);
	}
	
	public SkWExtensionInstaller(File earFile, File extensionsDir, DataSource ds, MsgHandler msgHndl, DBErrorHandler dbErrorHndl){
		this.earFile = earFile;
		this.extensionsDir = extensionsDir;
		this.ds = ds;
		this.msgHndl = msgHndl;
		this.dbErrorHndl = dbErrorHndl;
	}
	
	/**
	 * pkgInstall only silences the INFO messages for the loading and nothing-to-do cases; warnings
	 * and errors still show. time names the temporary EAR and fills install-datetime, so both
	 * carry the same moment.
	 */
	public void execute(boolean pkgInstall) throws Exception{
		long time = System.currentTimeMillis();
		ZipFile ear = null;
		ZipOutputStream zos = null;
		File earExtMount = null;
		ZipFile extZip = null;
		Connection conn = null; 
		QueryManager qm = null;
		InputStream sqlIn = null;
		InputStream ddIn = null;
		Document docEarExtensions = null;
		InputStream extXmlIn = null;
		InputStream devsIn = null;
		InputStream propIn = null;
		InputStream instExtIn = null;
		InputStream inAppXml = null;
		InputStream extIn = null;
		InputStream in = null;
		ByteArrayInputStream bais = null;
		Enumeration<ZipEntry> extEntries = null;
		Enumeration<ZipEntry> entries = null;
		
		try{
			if(!pkgInstall){
				msgHndl.showMsg(MsgType.INFO, "Carregando extensões...");				
			}
			
			FileFilter filtro = new FileFilter() {
									@Override
									public boolean accept(File file) {
										// The suffix test is case-sensitive, so "x.EXT" is
										// ignored.
										return file.getName().endsWith(".ext");
									}
								};
			File[] dirExtensions = extensionsDir.listFiles(filtro);
			// listFiles returns null when the folder is missing or not a directory; that is
			// handled like an empty folder.
			if(dirExtensions == null || dirExtensions.length == 0){
				if(!pkgInstall){					
					msgHndl.showMsg(MsgType.INFO, "O diretório de extensões está vazio!");
				}
				return;
			}

			SAXBuilder sax = new SAXBuilder();
			
			// Verificando o ear
			if(earFile == null){
				msgHndl.showMsg(MsgType.ERROR, "Não é possível instalar as extensões. Não foi encontrada instalação do sistema!");
				return;
			}
			else{
				ear = new ZipFile(earFile);
			}
			
			// Verificando se é possível instalar as extensões (versão do sistema)			
			ZipEntry entryProp = ear.getEntry("META-INF/sankhyaw.properties");
			// These early returns happen before any temporary file or connection exists, so
			// nothing needs undoing.
			if(entryProp == null){
				msgHndl.showMsg(MsgType.WARN, "Não foi possível verificar a versão do sistema. Isso impede que as extensões sejam instaladas.");
				return;
			}
			Properties earProp = new Properties();
			try{
				propIn = ear.getInputStream(entryProp);
				earProp.load(propIn);
			}
			finally{
				EnvironmentUtil.close(propIn);
			}
			// Chaves de desenvolvimento dos fornecedores de extensões
			ZipEntry entryPropDevs = ear.getEntry("META-INF/oimp07dphbr09slrf1822bcpi");
			// Its keys are MD5 hex digests of vendor ids, and its values are the salts used to
			// check extension signatures.
			if(entryPropDevs == null){
				msgHndl.showMsg(MsgType.WARN, "Pacote não suporta instalação de extensões!");				
				return;
			}
			Properties extDevelopersKeys = new Properties();
			try{
				devsIn = ear.getInputStream(entryPropDevs);
				extDevelopersKeys.load(devsIn);
			}
			finally{
				EnvironmentUtil.close(devsIn);				
			}
			// Montando a lista de extensões que já estão instaladas
			Map<String, SkWExtensionsDescriptor> earExtensionsById = new HashMap<String, SkWExtensionsDescriptor>();
			// ZipFile.getInputStream looks entries up by name and returns null when none exists. A
			// name-only ZipEntry can therefore probe for the file, and null means no extension is
			// installed yet.
			ZipEntry entryEarExtensionsXml = new ZipEntry("META-INF/installed-extensions.xml"); 
			try{
				instExtIn = ear.getInputStream(entryEarExtensionsXml);
				if(instExtIn != null){
					docEarExtensions = sax.build(instExtIn);
					List<Element> extList = docEarExtensions.getRootElement().getChildren("extension");
					SkWExtensionsDescriptor ext;
					for(Element extensionElem: extList){
						ext = SkWExtensionsDescriptor.load(extensionElem);					
						earExtensionsById.put(ext.getId(), ext);
					}				
				}
				else{ // Nenhuma extensão instalada ainda
					docEarExtensions = new Document();
					docEarExtensions.setRootElement(new Element("installed-extensions"));
				}
			}
			finally{
				if(instExtIn != null){
					instExtIn.close();
				}
			}

			// Selecionando as extensões que serão instaladas
			HashMap<File, SkWExtensionsDescriptor> ext4Install = new HashMap<File, SkWExtensionsDescriptor>();
			for(File extFile: dirExtensions){
				SkWExtensionsDescriptor descr = SkWExtensionsDescriptor.load(extFile);
				// An id already in installed-extensions.xml is skipped without a message, so
				// rerunning with the same folder installs nothing twice.
				if(!earExtensionsById.containsKey(descr.getId())){
					// A version containing "desenvolvimento" skips the minimum-version check.
					// Otherwise both versions go through VersionPattern.MAJOR_MINOR, and a
					// negative compareVersion result excludes the extension.
					if(!earProp.getProperty("versao").contains("desenvolvimento")){
						String skwVersion = VersionPattern.MAJOR_MINOR.parse(earProp.getProperty("versao"));					
						String requiredVersion = VersionPattern.MAJOR_MINOR.parse(descr.getPlatformMinVersion());
						if(EnvironmentUtil.compareVersion(skwVersion, requiredVersion, null) < 0){
							msgHndl.showMsg(MsgType.INFO, "A extensão \"" + descr.getId() + "\" não será instalada.\n(Esta extensão requer que a versão do sistema seja a \"" + requiredVersion + "\" ou superior)");
							msgHndl.showMsg(MsgType.DEBUG, "Versão: do pacote: \"" + skwVersion + "\" versão requerida: \"" + requiredVersion + "\"");
							continue;
						}
					}
					
					String salt = extDevelopersKeys.getProperty(DigestUtils.md5Hex(descr.getVendorId().toString()));
					if(salt == null){
						msgHndl.showMsg(MsgType.INFO, "A extensão \"" + descr.getId() + "\" não será instalada.\nNão encontramos uma chave de desenvolvimentos para o fornecedor desta extensão!");
					}else{					
						// The signature recorded in the descriptor must equal the key generated
						// from the package file with the vendor's salt; otherwise the package is
						// only warned about and left out.
						if(!descr.getSignature().equals(SkWExtensionUtils.generateKey(extFile, salt))){
							msgHndl.showMsg(MsgType.WARN, "Extensão com assinatura incorreta: " + descr.getId());
						}
						else{
							ext4Install.put(extFile, descr);
						}
					}
				}
			}
			// Returning here, before the temporary EAR is created, leaves the deployed EAR
			// untouched.
			if(ext4Install.isEmpty()){
				if(!pkgInstall){
					msgHndl.showMsg(MsgType.INFO, "Não há extensões a serem instaladas!");
				}
				return;
			}

			// Lendo o application.xml
			Document docAppXml = null;
			ZipEntry entryAppXml = new ZipEntry("META-INF/application.xml"); 
			try{
				inAppXml = ear.getInputStream(entryAppXml);
				docAppXml = sax.build(inAppXml);
			}finally{
				EnvironmentUtil.close(inAppXml);
			}
						
			earExtMount = new File(TMP_DIR, "earExt_" + time);
			zos = new ZipOutputStream(new FileOutputStream(earExtMount));
					
			// Copiando as entradas da instalação original (exceto as entradas informadoras das extensões instaladas)
			entries = (Enumeration<ZipEntry>) ear.entries();
			ZipEntry entry;
			while(entries.hasMoreElements()){
				entry = entries.nextElement();
				// Both XML files are rewritten at the end with new content. Copying them here too
				// would add a duplicate entry name, which ZipOutputStream rejects.
				if(entryAppXml.getName().equals(entry.getName()) || entryEarExtensionsXml.getName().equals(entry.getName())){
					continue;
				}
				try{
					in = ear.getInputStream(entry);
					// A fresh entry holding only the name lets the output stream set size, CRC and
					// compression for the bytes it writes.
					putEntry(zos, new ZipEntry(entry.getName()), in);
				}
				finally{
					EnvironmentUtil.close(in);
				}
			}
			
			StringBuilder entryPath = new StringBuilder();
			
		 	conn = ds.getConnection();
			qm = new QueryManager(conn);
			// resetColunaControle runs once before any extension, and its pair,
			// deleteObsoleteRecords, runs in the outer finally, so the two bracket all extensions.
			qm.resetColunaControle();
			// HashMap order is not defined, so extensions are installed in no particular order.
			for(File extFile: ext4Install.keySet()){
				SkWExtensionsDescriptor extDescr = ext4Install.get(extFile);
				
				msgHndl.showMsg(MsgType.INFO, "  " + extDescr.getId());
				
				// Montando as entradas do application.xml
				docAppXml.getRootElement().addContent(new Comment("Extensao " + extDescr.getId()));
				extZip =  new ZipFile(extFile);				
				extEntries = (Enumeration<ZipEntry>) extZip.entries();
				while(extEntries.hasMoreElements()){
					ZipEntry eFrom = extEntries.nextElement();
					if(eFrom.getName().equals("extension.xml")){
						extXmlIn = extZip.getInputStream(eFrom);
						Element extElem = sax.build(extXmlIn).getRootElement();
						extElem.setAttribute("install-datetime",DATE_FORMAT.format(time));
						// detach() frees the element from its parsed document; JDOM refuses to add
						// an element that still has a parent.
						docEarExtensions.getRootElement().addContent(extElem.detach());
						extXmlIn.close();
					}
					else if(eFrom.getName().startsWith("ejb") || eFrom.getName().startsWith("web") || eFrom.getName().startsWith("lib")){
						entryPath.setLength(0);
						entryPath.append(extDescr.getId()).append("/").append(eFrom.getName());
						try{
							extIn = extZip.getInputStream(eFrom);
							putEntry(zos, new ZipEntry(entryPath.toString()), extIn);
						}
						finally{
							EnvironmentUtil.close(extIn);
						}
						// Directory entries are copied but get no module in application.xml.
						if(!eFrom.isDirectory()){
							updateAppXmlModule(docAppXml.getRootElement(), extDescr.getId(), entryPath.toString());
						}
					}				
				}
				
				try{
					// Lendo o script do arquivo de extensão e aplicando no banco de dados
					if(ds.isOracleType()){
						// Which script file is read depends on the database type, and the same
						// flag tells the parser which terminator to look for.
						sqlIn = extZip.getInputStream(new ZipEntry("dbscripts/oracle.sql"));
					}
					else{
						sqlIn = extZip.getInputStream(new ZipEntry("dbscripts/mssqlserver.sql"));						
					}
					// A missing script file yields null and is only logged at DEBUG level; the
					// extension is still installed.
					if(sqlIn != null){
						List<DBScript> scripts = SkWExtScriptParser.parse(sqlIn, ds.isOracleType());
						ScriptRunner scrRun = new ScriptRunner(ds, null, msgHndl, dbErrorHndl);
						scrRun.executeDBScripts(scripts, conn);
					}
					else{
						msgHndl.showMsg(MsgType.DEBUG, "A extensão \"" + extDescr.getId() + "\" não possui scripts!");
					}
					
					// Lendo o dicionário de dados a partir do arquivo de extensão
					ddIn = extZip.getInputStream(new ZipEntry("datadictionary/metadata.xml"));
	
					if(ddIn != null){
						DataDictionaryExporter ddExp = new DataDictionaryExporter();
						ddExp.loadFromStream(ddIn);
						ddExp.saveToDataBase(conn);

		                // With auto-commit off, the reset and all property upserts below commit or
		                // roll back together; the rollback is followed by a rethrow, which aborts
		                // the whole install.
		                conn.setAutoCommit(false);
						try{
							conn.setAutoCommit(false);							
							resetLicenseResourcesControlColumn(conn);
							// Atualizando as resources (Licenças e opcionais)
							for (String nomeControle : ddExp.getNuControleMap().keySet()) {
								// The module is the extension's default unless the resource has
								// its own. With a default of 5 and a resource module of 7, 7 is
								// used; with no default and no resource entry, the resource is
								// skipped.
								BigDecimal module = extDescr.getDefaultModuleLicense();
								BigDecimal nuControle = ddExp.getNuControleMap().get(nomeControle);
								LicenseResource licRsrc = null;
								// Verifica se existe definição particular para a resource instalada
								if(extDescr.getLicenseResource().containsKey(nomeControle)){
									licRsrc = extDescr.getLicenseResource().get(nomeControle);
									if (licRsrc.getModule() != null) {
										module = licRsrc.getModule();
									}
								}
								if(module == null){
									continue;
								}
		
								// An update-or-insert, so each control number has at most one
								// module property written here.
								if (qm.existsControlProperty(nuControle, MODULE_NAME)) {
									qm.updateControlProperty(nuControle, MODULE_NAME, module.toString());
								} else {
									qm.insertControlProperty(nuControle, MODULE_NAME, module.toString());
								}
		
								// Optionals are joined with commas, e.g. {1, 2, 3} gives "1,2,3";
								// an empty set writes no optional property.
								if (licRsrc != null && !licRsrc.getOptionals().isEmpty()) {
									StringBuilder opcoes = new StringBuilder();
									Iterator<BigDecimal> iteOpc = licRsrc.getOptionals().iterator(); 
									while(iteOpc.hasNext()){
										opcoes.append(iteOpc.next());
										if(iteOpc.hasNext()){
											opcoes.append(",");
										}
									}
		
									if (qm.existsControlProperty(nuControle, OPTIONAL_NAME)) {
										qm.updateControlProperty(nuControle, OPTIONAL_NAME, opcoes.toString());
									} else {
										qm.insertControlProperty(nuControle, OPTIONAL_NAME, opcoes.toString());
									}
								}
							}
		
							conn.commit();
						}
						catch(Exception e){
							conn.rollback();
							throw e;
						}
					}
				}
				finally{
					// Per extension, this closes its streams and archive even when a step fails,
					// before the exception reaches the outer catch.
					if(qm != null){
						qm.closePreparedStatements();
					}
					EnvironmentUtil.close(sqlIn);
					EnvironmentUtil.close(ddIn);
					EnvironmentUtil.close(extZip);
				}
				
			}

			// Criando o registro das extensões
			Format format = Format.getPrettyFormat();
			// The same charset is declared in the XML header and used for the bytes, so the
			// declaration matches the content.
			format.setEncoding("ISO-8859-1");
			XMLOutputter xOut = new XMLOutputter(format); 
			try{
				StringWriter sw = new StringWriter();
				xOut.output(docEarExtensions, sw);
				sw.flush();
				bais = new ByteArrayInputStream(sw.toString().getBytes("ISO-8859-1"));
				
				// A name-only entry, as with the copied entries, lets the stream fill in its size
				// and CRC.
				putEntry(zos, new ZipEntry(entryEarExtensionsXml.getName()), bais);
			}
			finally{
				EnvironmentUtil.close(bais);
			}
			
			// Gravando o application.xml
			try{
				StringWriter sw = new StringWriter();
				xOut.output(docAppXml, sw);
				sw.flush();
				bais = new ByteArrayInputStream(sw.toString().getBytes("ISO-8859-1"));
				putEntry(zos, entryAppXml, bais);
			}finally{
				EnvironmentUtil.close(bais);
			}
		}catch(Exception e){
			// Removing the partial temp EAR on failure leaves the deployed EAR as it was. Its stream is
			// closed first, so that the delete can take it.
			EnvironmentUtil.close(zos);
			if(earExtMount != null && earExtMount.exists()){
				earExtMount.delete();
			}
			throw e;
		}
		finally{
			// This runs on success and on failure alike, so obsolete records are removed whenever
			// a connection was opened.
			if(qm != null){
				qm.deleteObsoleteRecords();
				qm.closePreparedStatements();
			}
			EnvironmentUtil.close(conn);
			
			// Closing the stream writes the zip's central directory; it has to happen before the
			// file is renamed or copied below.
			EnvironmentUtil.close(zos);
			EnvironmentUtil.close(ear);
			EnvironmentUtil.close(extZip);
		}		

		// Se a extensão foi instalada com sucesso (a extensão foi colocada no ear e não houve exceção), só falta copiar o EAR para a pasta de deploy da aplicação.
		if(earFile.exists()){
			if(earFile.delete()){
				// When rename fails, the temporary EAR is copied over the deployed path and then
				// deleted; a failed delete is only warned about.
				if(!earExtMount.renameTo(earFile)){
					FileUtil.copy(earExtMount, earFile);
					if(!earExtMount.delete()){
						msgHndl.showMsg(MsgType.WARN, "Arquivo temporário não foi deletado: "+ earExtMount.getAbsolutePath());
					}
				}				
			}
			else{
				throw new IllegalStateException("Não foi possível deletar o EAR da pasta deploy para copiar a EAR montado com as extensões!\nVerifique as perimissões de acesso ao arquivo: " + earFile.getAbsolutePath());
			}
			msgHndl.showMsg(MsgType.INFO, "Extensões instaladas com sucesso!");
		}
		else{
			// The assembled EAR is kept in the temporary folder so it is not lost.
			msgHndl.showMsg(MsgType.ERROR, "Extensões não instaladas: o EAR " + earFile.getAbsolutePath() + " não existe mais. O EAR montado ficou em " + earExtMount.getAbsolutePath());			
		}
	}
	
	/**
	 * Maps an entry path to a module element by its prefix: "e1/ejb/x.jar" goes into ejb,
	 * "e1/lib/y.jar" into java, and any other path, such as web, into web/web-uri.
	 */
	private static void updateAppXmlModule(Element earAppXml, String descriptorID, String path) throws Exception{
		Element module = new Element("module");

		if(path.startsWith(descriptorID + "/ejb/")){
			XMLUtils.addContentElement(module, "ejb", path);
		}
		else if(path.startsWith(descriptorID + "/lib/")){
			XMLUtils.addContentElement(module, "java", path);
		}
		else{ // WEB
			Element webElem = new Element("web");
			XMLUtils.addContentElement(webElem, "web-uri", path);
			module.addContent(webElem);
		}

		earAppXml.addContent(module);
	}

	/**
	 * Copies until read returns 0 or less and closes only the zip entry; the caller closes the
	 * input stream.
	 */
	private static void putEntry(ZipOutputStream zos, ZipEntry entry, InputStream in) throws Exception{
		zos.putNextEntry(entry);
		int length;
		while((length = in.read(BUF)) > 0){
			zos.write(BUF, 0, length);
		}
		zos.flush();
		zos.closeEntry();
	}
	
	/**
	 * Atualiza a coluna de CONTROLE caso a extensão/ou resource já tenha sido importada.
	 * Muda de 'X' para 'Z'.
	 * 
	 * @param connection
	 * @throws Exception
	 */
	private static void resetLicenseResourcesControlColumn(Connection connection) throws Exception {
		PreparedStatement ps = null;
		
		try {
			StringBuilder sql = new StringBuilder();
			
			sql.append("UPDATE ");
			sql.append("	TRDPCO");
			sql.append(" SET ");
			sql.append("	CONTROLE = 'Z' ");
			sql.append(" WHERE ");
			sql.append(" 	CONTROLE = 'X' ");
			sql.append(" 	AND (NOME = ? OR NOME = ?) ");
	
			ps = connection.prepareStatement(sql.toString());
			ps.setString(1, MODULE_NAME);
			ps.setString(2, OPTIONAL_NAME);
	
			// This runs on the caller's connection inside its transaction, so the caller's
			// rollback undoes it too.
			ps.executeUpdate();
		} finally {
			EnvironmentUtil.close(ps);
		}
	}
}
