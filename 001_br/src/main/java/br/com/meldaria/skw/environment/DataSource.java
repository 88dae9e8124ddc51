/*
 * Holds database connection settings (driver type, host, port, SID or instance, database name,
 * credentials and pool sizes) and moves them between memory, a datasource XML file and live JDBC
 * connections. fromMgeDsXml parses the file's connection URL back into fields. It takes
 * credentials either from the file or, when a security-domain element is present, from a
 * login-config XML plus an encrypted password file. save does the reverse: it renders
 * buildJdbcString into the XML and keeps pool sizes from the existing file when they are unset
 * here. getConnection and testConnection open connections from the same fields. The cryptedPass
 * flag is shared state that decides how setPass stores the password and how getConnection reads
 * it, so it must be set before setPass.
 */
package br.com.meldaria.skw.environment;

import br.com.meldaria.skw.environment.upd.MsgHandler;
import br.com.meldaria.skw.environment.utils.DefaultMsgHandler;
import br.com.meldaria.skw.environment.utils.EnvironmentUtil;
import br.com.meldaria.skw.environment.utils.FileUtil;

import com.meldaria.util.PasswordFormat;
import com.meldaria.util.XMLUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.List;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * Representa os dados de conexão com o banco de dados que a aplicação irá se conectar.
 */
public class DataSource {
	
	/**
	 * Written as the jndi-name of every file produced by save.
	 */
	protected static final String JNDI_NAME = "MGEDS";
	public static final String ORACLE_SID = "ORCL";
	public static final int DEFAULT_POOL_SIZE = 20;	
		
	/**
	 * Written unchanged as the transaction-isolation element in save.
	 */
	protected static final String TRANSACTION_ISOLATION = "TRANSACTION_READ_COMMITTED";
	/**
	 * Appended at the end of every URL built for the Microsoft driver; the jTDS constant below
	 * plays the same role for jTDS URLs.
	 */
	public static final String MSSQLDRIVER_APPNAME = "applicationName=SANKHYAW";
	
	public static final String JTDSDRIVER_APPNAME = "appName=SANKHYAW";
	
	//Nome dos 'application policy' conforme serão gravados no login-config.xml
	public static final String SECURITYDOMAIN_MELDARIA = "SANKHYAW";
	public static final String SECURITYDOMAIN_JIVA = "JIVAW";
	
	/**
	 * Resolved once at class load from the user.home system property; readLinceseDat reads the
	 * encrypted password from here whenever a security domain is used.
	 */
	public static File LICENSE_DAT_FILE = new File(System.getProperty("user.home"), "LICENSE.DAT");
	
	protected DBType dbType; //Sql Server ou Oracle
	
	protected String host; //IP do Servidor da base	
	protected String sidInstance;
	/**
	 * Zero means no port chosen yet; buildJdbcString then replaces it with the driver type's
	 * default port.
	 */
	protected int port;//Porta do servidor
	
	protected String user; //Usuário
	/**
	 * When cryptedPass is true this holds the formatted form produced by PasswordFormat.format,
	 * not the plain password.
	 */
	protected String pass; //Senha (criptografada ou normal)
	protected boolean cryptedPass;
	
	protected String databaseName;
	protected String customJdbcString;
	
	protected MsgHandler msgHndl;
	/**
	 * Zero means "not configured" for both pool fields: save then tries to inherit the value from
	 * the existing file and writes no element if it is still zero.
	 */
	protected int poolSizeMin;
	protected int poolSizeMax;
	
	public DataSource(MsgHandler msgHndl) {		
		// A null handler is replaced by the default one, so msgHndl is non-null right after
		// construction.
		if (msgHndl == null) msgHndl = new DefaultMsgHandler();
		this.msgHndl = msgHndl;

		// New instances start as Oracle with empty strings and port 0, so buildJdbcString works
		// without null checks on these fields.
		this.dbType = DBType.ORACLE;
		this.host = "";
		this.sidInstance = "";
		this.port = 0;
		this.user = "";
		this.pass = "";
		this.databaseName = "";
		this.customJdbcString = "";
	}
	
	public DataSource() {
		this(new DefaultMsgHandler());
	}
	
	public boolean isOracleType() {
		return isOracleType(this.dbType);		
	}
	
	public MsgHandler getMsgHndl() {
		return this.msgHndl;
	}
	
	public void setMsgHndl(MsgHandler msgHndl) {
		this.msgHndl = msgHndl;
	}
	
	/**
	 * RAC counts as Oracle here, so save also writes the Oracle exception sorter for RAC sources.
	 */
	public static boolean isOracleType(DBType dbType) {
		if (dbType != DBType.ORACLE && dbType != DBType.ORACLE_RAC) {
			return false;
		}
		return true;
	}
	
	public boolean isMSSQLType() {
		return isMSSQLType(this.dbType);
	}
	public static boolean isMSSQLType(DBType dbType) {
		if (dbType != DBType.JTDS_SQLSERVER && dbType != DBType.MS_SQLSERVER) {
			return false;
		}
		return true;
	}	
	
	public String getCustomJdbcString() {
		return this.customJdbcString;
	}
	
	public void setCustomJdbcString(String customJdbcString) {
		this.customJdbcString = customJdbcString;
	}
		
	public void setDbType(DBType dbType) {
		this.dbType = dbType;
	}
	public DBType getDbType() {
		return this.dbType;
	}
	
	public String getHost() {
		return this.host;
	}
	public void setHost(String host) {
		this.host = host;
	}
	
	public String getSidInstance() {
		return this.sidInstance;
	}
	
	public void setSidInstance(String sidInstance) {
		this.sidInstance = sidInstance;
	}
	
	public boolean hasSidInsntance() {
		// Null, empty and whitespace-only values all count as "no instance", which keeps the
		// instance parameter out of SQL Server URLs.
		if (this.sidInstance == null || this.sidInstance.trim().equals("")) {
			return false;			
		}
		return true;
	}
	
	
	public int getPort() {
		return this.port;
	}
	public void setPort(int port) {
		this.port = port;
	}
	
	public String getUser() {
		return this.user;
	}
	public void setUser(String user) {
		this.user = user;
	}
	
	public void setPass(String pass){
		// The flag is read at call time, so calling setCryptedPass(true) after setPass leaves a
		// plain password that getConnection will then try to unformat.
		if (this.cryptedPass) {
			this.pass = PasswordFormat.format(pass);
		} else {
			this.pass = pass;
		}
	}
	
	public String getPass(){
		return this.pass;		
	}
	
	public int getPoolSizeMin() {
		return this.poolSizeMin;
	}
	
	public void setPoolSizeMin(int poolSizeMin) {
		this.poolSizeMin = poolSizeMin;
	}
	
	public int getPoolSizeMax() {
		return this.poolSizeMax;
	}
	
	public void setPoolSizeMax(int poolSizeMax) {
		this.poolSizeMax = poolSizeMax;
	}
	
	public boolean isCryptedPass(){
		return this.cryptedPass;
	}
	
	public void setCryptedPass(boolean cryptedPass) {
		this.cryptedPass= cryptedPass;
	}
	
	public String getDatabaseName() {
		return this.databaseName;
	}
	
	public void setDatabaseName(String databaseName) {
		this.databaseName = databaseName;		
	}
	
	/**
	 * Delegates with meldariaSecurityDomain set to true.
	 */
	public void save(File mgedsXmlFile, String comentario) throws Exception {
		this.save(mgedsXmlFile, comentario, true);
	}
	
	/**
	 * Writes a datasources/local-tx-datasource element with children in this order: jndi-name,
	 * connection-url, driver-class, user-name, password, the exception sorter (Oracle types only),
	 * new-connection-sql, min/max pool sizes when non-zero, and transaction-isolation last. The
	 * password is written exactly as stored, so it is in formatted form when cryptedPass is true.
	 * No security-domain element is written, so fromMgeDsXml reads such a file back through
	 * user-name/password.
	 */
	public void save(File mgedsXmlFile, String comentario, boolean meldariaSecurityDomain) throws Exception {
		
		Element mgedsElem = new Element("datasources");
		Element localTXDataSourceElem = new Element("local-tx-datasource");
		
		Element jndiElem = new Element("jndi-name");
		jndiElem.setText(JNDI_NAME);
		
		Element connectionURLElem = new Element("connection-url");
		// buildJdbcString may also set this.port to the default when it was 0, so the object
		// changes as a side effect of saving.
		connectionURLElem.setText(this.buildJdbcString());
		
		Element driverClassElem = new Element("driver-class");
		driverClassElem.setText(this.dbType.getDriverClass());
		
		localTXDataSourceElem.addContent(jndiElem);
		localTXDataSourceElem.addContent(connectionURLElem);		
		localTXDataSourceElem.addContent(driverClassElem);
		
		Element userElem = new Element("user-name");
		userElem.setText(this.user);
		localTXDataSourceElem.addContent(userElem);	
		Element passElem = new Element("password");
		passElem.setText(this.pass);
		localTXDataSourceElem.addContent(passElem);					
		
		if (this.isOracleType()) {
			Element exceptionElem = new Element("exception-sorter-class-name");
			
			exceptionElem.setText("org.jboss.resource.adapter.jdbc.vendor.OracleExceptionSorter");
			localTXDataSourceElem.addContent(exceptionElem);
		}
		
		Element newConnElem = new Element("new-connection-sql");
		newConnElem.setText("select 1 from dual");
		localTXDataSourceElem.addContent(newConnElem);
		
		Element transactionElem = new Element("transaction-isolation");
		transactionElem.setText(TRANSACTION_ISOLATION);		
		
		//Preserva a configuração de pool anterior, caso ela exista
		if (this.poolSizeMin == 0 || this.poolSizeMax == 0) {
			// Any failure reading the old file (missing elements, bad XML) is swallowed, and the
			// zero pool sizes stay, so no pool elements are written.
			try {
				if (mgedsXmlFile.exists()) {
					DataSource exists = DataSource.fromMgeDsXml(mgedsXmlFile);
					// Each size is inherited separately. Example: min=5 set here, max=0 here and
					// max=30 in the file gives min-pool-size 5 and max-pool-size 30.
					if (this.poolSizeMin == 0 && exists.poolSizeMin > 0) {
						this.poolSizeMin = exists.poolSizeMin;
					}
					if (this.poolSizeMax == 0 && exists.poolSizeMax > 0) {
						this.poolSizeMax = exists.poolSizeMax;
					}					
				}
			} catch (Exception e) {
			}					
		}
		
		//Atribui a nova configuração de pool (caso ela exista)
		if (this.poolSizeMin != 0) {
			Element minPoolSizeElem = new Element("min-pool-size");
			minPoolSizeElem.setText(String.valueOf(this.poolSizeMin));
			
			localTXDataSourceElem.addContent(minPoolSizeElem);
		}
		
		if (this.poolSizeMax != 0) {
			Element maxPoolSizeElem = new Element("max-pool-size");
			maxPoolSizeElem.setText(String.valueOf(this.poolSizeMax));		
			localTXDataSourceElem.addContent(maxPoolSizeElem);
		}		
		
		localTXDataSourceElem.addContent(transactionElem);
		
		mgedsElem.addContent(localTXDataSourceElem);
		
		//Por fim, salva o MGE-DS.XML configurado
		FileUtil.storeXml(mgedsElem, mgedsXmlFile, comentario);
	}
	
	/**
	 * A non-empty customJdbcString is returned verbatim and no other field is used. Otherwise the
	 * URL is built from the fields per driver type. ORACLE_RAC matches neither of the first two
	 * branches, so it depends on customJdbcString being set, as fromMgeDsXml does for RAC URLs.
	 */
	public String buildJdbcString() {
		if (com.meldaria.util.StringUtils.getEmptyAsNull(this.customJdbcString) != null) {
			return this.customJdbcString;	
		}
		
		if (this.port == 0) {
			this.port = this.dbType.getDefaultPort();
		}
		
		StringBuilder jdbcStb = new StringBuilder();
		
		// Example: host "db", port 1521, sidInstance "ORCL" gives jdbc:oracle:thin:@db:1521:ORCL;
		// fromMgeDsXml splits this same shape on ':' after the '@'.
		if (this.dbType == DBType.ORACLE) {
			jdbcStb.append("jdbc:oracle:thin:@");
			jdbcStb.append(this.host);
			jdbcStb.append(":");
			jdbcStb.append(this.port);
			jdbcStb.append(":");
			jdbcStb.append(this.sidInstance);			
		} else if (this.dbType == DBType.JTDS_SQLSERVER) {
			jdbcStb.append("jdbc:jtds:sqlserver://");
			jdbcStb.append(this.host);
			jdbcStb.append(":");
			jdbcStb.append(this.port);
			jdbcStb.append(";DatabaseName=");
			jdbcStb.append(this.databaseName);
			
			// jTDS takes the instance as ";instance=" after the database name, while the Microsoft
			// branch below uses ";instanceName=" before it. The parser accepts both because it
			// matches any parameter name containing INSTANCE.
			if (this.hasSidInsntance()) {
				jdbcStb.append(";instance=");
				jdbcStb.append(this.sidInstance);			
			}
			jdbcStb.append(";useLOBs=false;");
			jdbcStb.append(JTDSDRIVER_APPNAME);		
			
		} else {
			jdbcStb.append("jdbc:sqlserver://");
			jdbcStb.append(this.host);
			// The port is left out when it equals the Microsoft default, so the URL carries only
			// the host in that case; the parser then falls back to that same default port.
			if (this.port != DBType.MS_SQLSERVER.getDefaultPort()) {			
				jdbcStb.append(":");
				jdbcStb.append(this.port);
			}
			if (this.hasSidInsntance()) {
				jdbcStb.append(";instanceName=");
				jdbcStb.append(this.sidInstance);			
			}
			jdbcStb.append(";databaseName=");
			jdbcStb.append(this.databaseName);
			jdbcStb.append(";lastUpdateCount=true;");
			jdbcStb.append(MSSQLDRIVER_APPNAME);
		}
		
		return jdbcStb.toString();
	}
	
	public static DataSource fromMgeDsXml(File mgeDs) throws Exception {	
		return fromMgeDsXml(mgeDs, new DefaultMsgHandler());
	}
	
	
	/**
	 * Parses the file into a new DataSource. A driver-class containing "oracle" (case-sensitive)
	 * selects the Oracle parsing; anything else is treated as SQL Server. It throws
	 * FileNotFoundException when the file is absent. Missing elements or URL parts surface as
	 * runtime exceptions from the JDOM calls, substring or StringTokenizer.
	 */
	public static DataSource fromMgeDsXml(File mgeDs, MsgHandler msgHndl) throws Exception {	
		DataSource ds = new DataSource(msgHndl);
		if (mgeDs.exists()) {
			SAXBuilder saxBuilder = new SAXBuilder();
			Document document = saxBuilder.build(mgeDs);
			
			//Inicia leitura das informações sobre a conexão descritas no MGE-DS.xml
			Element dsElem = document.getRootElement().getChild("local-tx-datasource");
			
			// Missing or non-numeric pool elements become 0 through readPoolSizeElement, which
			// marks them as not configured.
			ds.poolSizeMin = DataSource.readPoolSizeElement(dsElem, "min-pool-size");
			ds.poolSizeMax = DataSource.readPoolSizeElement(dsElem, "max-pool-size");
			
			if (!dsElem.getChild("driver-class").getValue().contains("oracle")) {
				String urlJdbc = dsElem.getChild("connection-url").getValue().trim();
				//Detecta se a string de conexão se refere ao JTDS ou jdbc direto da Microsoft
				if (urlJdbc.startsWith("jdbc:jtds")) {
					ds.setDbType(DBType.JTDS_SQLSERVER);
				} else {
					ds.setDbType(DBType.MS_SQLSERVER);
				}
						
				//Exemplo: jdbc:sqlserver://host.example:1433;databaseName=BASE;instanceName=INSTANCIA
				int firstSemicolon = urlJdbc.indexOf(";");
				
				int hostPortStart = urlJdbc.indexOf("//") + 2;
								
				String hostPortStr = urlJdbc.substring(hostPortStart, firstSemicolon);					
				int portColon = hostPortStr.indexOf(":");
				
				// The default is set first, so both a URL without a port and an unparsable port
				// end with the Microsoft default port.
				ds.setPort(DBType.MS_SQLSERVER.getDefaultPort());
				
				if (portColon > -1) {
					//Tenta procurar a porta
					try {
						// The host is set before the port is parsed, so a bad port such as
						// "host:abc" still keeps host "host" and the default port.
						ds.setHost(hostPortStr.substring(0, portColon));
						ds.setPort(Integer.valueOf(hostPortStr.substring(portColon + 1).trim()));
					} catch (Exception e) {}						
				} else {
					//A porta não foi encontrada, deixa a porta default
					ds.setHost(hostPortStr);
				}
				
				// The leading ';' is kept, but StringTokenizer skips empty tokens, so leading,
				// doubled or trailing semicolons are harmless.
				String parametersString = urlJdbc.substring(firstSemicolon, urlJdbc.length());
				StringTokenizer st = new StringTokenizer(parametersString, ";");
				while (st.hasMoreTokens()) {
					String token = st.nextToken();
					
					int equalIndex = token.indexOf('=');
					// Every remaining token must be name=value with both sides non-empty after
					// trimming, or parsing stops with IllegalStateException.
					if (equalIndex < 0) {
						throw new IllegalStateException(
								"URL de conex\u00e3o com formato inv\u00e1lido no arquivo mge-ds.xml: " + urlJdbc);
					}					
					String parName = token.substring(0, equalIndex).trim();
					String parValue = token.substring(equalIndex + 1).trim();
					if (parName.length() == 0 || parValue.length() == 0) {
						throw new IllegalStateException(
								"Parametro na URL de conex\u00e3o com formato inv\u00e1lido" +
										" no arquivo mge-ds.xml: " + urlJdbc);					
					}
					
					parName = parName.toUpperCase();
					
					// Matching is by substring on the upper-cased name. "instance" and
					// "instanceName" both set the instance, and "databaseName"/"DatabaseName" set
					// the database, through BASENAME. Other parameters such as useLOBs or the app
					// name are ignored and are rebuilt by buildJdbcString.
					if (parName.contains("INSTANCE")) {
						ds.setSidInstance(parValue);						
					} else if (parName.contains("BASENAME")) {
						ds.setDatabaseName(parValue);						
					}		
				}	
			} else {
				//conexão Oracle
				String url = dsElem.getChild("connection-url").getValue();
				
				//Detecta se é string RAC
				Pattern p = Pattern.compile("@\\s*\\(\\s*DESCRIPTION\\s*=");
				Matcher m = p.matcher(url);
				// The pattern allows whitespace around "(" and "=" but is case-sensitive, so a
				// lower-case "description" is parsed as a plain host:port:SID URL instead.
				if (m.find()) {
					//RAC 
					ds.setDbType(DBType.ORACLE_RAC);
					// The whole RAC URL is kept as the custom string, so buildJdbcString later
					// returns it unchanged.
					ds.setCustomJdbcString(url);
					//feito, não tem de ler mais nada aqui
				} else {
					//Não é RAC
					ds.setDbType(DBType.ORACLE);
					//extrai host, porta e SID
					url = url.substring(url.indexOf("@") + 1);
					
					// Expects exactly host:port:SID after the '@'. A missing part throws
					// NoSuchElementException, while a non-numeric port falls back to the Oracle
					// default.
					StringTokenizer st = new StringTokenizer(url, ":");
					ds.setHost(st.nextToken());
					String port = st.nextToken();
					try {
						ds.setPort(Integer.valueOf(port));
					} catch (Exception e) {
						ds.setPort(ds.getDbType().getDefaultPort());
					}		
					ds.setSidInstance(st.nextToken());
				}
				
			}		
		
			Element securityDomainElem = dsElem.getChild("security-domain");
			if (securityDomainElem != null) {
				// cryptedPass is set before setPass, so the plain password from readLinceseDat is
				// formatted again on storage and unformatted by getConnection.
				ds.setCryptedPass(true);
				// login-config.xml is looked up in a conf directory beside the datasource file's
				// parent directory.
				File loginConfXml = new File(mgeDs.getParent(), "../conf/login-config.xml");
				ds.setUser(DataSource.loadSecurityDomainUser(securityDomainElem.getValue(), loginConfXml));
				ds.setPass(DataSource.readLinceseDat());
			} else {
				// Without a security domain cryptedPass stays false, so the file's password is
				// stored and used as written.
				ds.setUser(dsElem.getChild("user-name").getValue());
				ds.setPass(dsElem.getChild("password").getValue());				
			}
			return ds;	
		} else {
			throw new FileNotFoundException("Arquivo de configura\u00e7\u00e3o de conex\u00e3o com o banco de dados n\u00e3o encontrado");			
		}		
	}
	
	
	/**
	 * Returns false on any failure, including a missing driver class or a failing query, and
	 * reports it through the handler passed in rather than this.msgHndl. Both resources are handed
	 * to EnvironmentUtil.close in finally.
	 */
	public boolean testConnection(MsgHandler msgHndl) {
		//Faz um teste simples em uma tabela padrão (TSIUSU) e retorna falso caso a conexão não funcione
		Connection conn = null;
		Statement st = null;
		try {
			conn = this.getConnection();
			st = conn.createStatement();
			st.executeQuery("SELECT 1 FROM TSIUSU");
		} catch (Exception e) {
			msgHndl.showMsg(MsgHandler.MsgType.ERROR, null, e);
			return false;
		} finally {
			EnvironmentUtil.close(conn);
			EnvironmentUtil.close(st);
		}		
		return true;
	}
	
	/**
	 * Loading the driver class registers it with DriverManager once. The returned connection is
	 * wrapped with this object's handler.
	 */
	public Connection getConnection() throws Exception {
		// Loading the driver class is what registers older JDBC drivers with DriverManager, so
		// this must run before getConnection.
		Class.forName(this.dbType.getDriverClass());
		// A formatted password is unformatted only here, at connect time; the stored field keeps
		// its formatted form.
		Connection conn = DriverManager.getConnection(this.buildJdbcString(), this.user, this.cryptedPass?PasswordFormat.unformat(this.pass):this.pass);
		
		return ConnectionProxy.wrapConnection(conn, this.msgHndl);
	}
	
	@Override
	public DataSource clone() {
		// The no-argument constructor gives the clone a default message handler. The password is
		// copied as stored together with cryptedPass, so the two stay consistent.
		DataSource clone = new DataSource();
		clone.dbType = this.dbType;
		clone.customJdbcString = this.customJdbcString;
		clone.host = this.host;
		clone.sidInstance = this.sidInstance;
		clone.port = this.port;
		clone.user = this.user;
		clone.pass = this.pass;
		clone.cryptedPass = this.cryptedPass;
		clone.databaseName = this.databaseName;
		return clone;
	}
	
	/**
	 * Returns the unformatted contents of LICENSE_DAT_FILE. A missing file, or any read or
	 * unformat error, becomes IllegalStateException, and the error message carries only the file's
	 * absolute path.
	 */
	private static String readLinceseDat() {
		String cryptedPass = null;
		if (!DataSource.LICENSE_DAT_FILE.exists()) {			
			throw new IllegalStateException("Arquivo contendo senha criptografada n\u00e3o foi encontrado: " + LICENSE_DAT_FILE.getAbsolutePath());
		} else {
			try {
				cryptedPass = PasswordFormat.unformat(FileUtil.readFile(DataSource.LICENSE_DAT_FILE));
			} catch (Exception e) {
				throw new IllegalStateException("Erro ao ler arquivo que contem senha criptografada " + LICENSE_DAT_FILE.getAbsolutePath());
			}
		}
		return cryptedPass;
	}
	
	/**
	 * Carrega o nome do usuário configurado em um 'application policy' de um 'login config'
	 */
	private static String loadSecurityDomainUser(String securityDomainName , File loginConfigXml) throws Exception {
		String userName = null;
		try {
			SAXBuilder builder = new SAXBuilder(false);
			Document doc = builder.build(loginConfigXml);
			Element loginConfElem = doc.getRootElement();
			// The policy name is compared case-insensitively. Inside it, only a login-module whose
			// code attribute matches the class name in the check is searched, for a module-option
			// named exactly "userName".
			for (Element loginConfCurr : (List<Element>)loginConfElem.getChildren("application-policy")) {
				if (securityDomainName.equalsIgnoreCase(loginConfCurr.getAttributeValue("name"))) {
					//Busca o campo do usuário
					for(Element loginModule : (List<Element>)loginConfCurr.getChild("authentication").getChildren("login-module")) {
						if ("br.com.meldaria.jbossaddons.WGEJBossJCALoginModule".equals(loginModule.getAttributeValue("code"))) {
							for (Element moduleOption : (List<Element>)loginModule.getChildren("module-option")) {
								if ("userName".equals(moduleOption.getAttributeValue("name"))) {
									userName = moduleOption.getValue();
									return userName;
								}
							}
						}
					}
				}
			}
		} catch (Exception e) {
			StringBuilder errorMsg = new StringBuilder();
			errorMsg.append("N\u00e3o foi poss\u00edvel carregar o nome do usu\u00e1rio configurados nas diretivas de seguran\u00e7a, arquivo: ");
			errorMsg.append(loginConfigXml.getAbsolutePath());
			errorMsg.append(", nome do 'application policy': ");
			errorMsg.append(securityDomainName);
			errorMsg.append(")");
			throw new IllegalStateException(errorMsg.toString(), e);
		}
		// Reached only when no policy, module or option matched, so the caller gets null as the
		// user name.
		return userName;
	}
	
	
	private void saveSecurityDomain(String securityDomainName, File loginConfigXml) throws Exception {
		//Lê o padrão de security domain a ser gravado
		String securityDomainTemplate = FileUtil.readStream(FileUtil.class.getResourceAsStream("resources/securityDomainElementTemplate.xml"));
		
		securityDomainTemplate = securityDomainTemplate.replace("%SECURITY_DOMAIN_NAME%", securityDomainName);
		
		securityDomainTemplate = securityDomainTemplate.replace("%DB_USER_NAME%", user);
		
		SAXBuilder builder = new SAXBuilder();
		
		Document doc = builder.build(new StringReader(securityDomainTemplate));
		
		Element newPolicy = (Element)doc.getRootElement().detach();
		
		Document configDocument = builder.build(loginConfigXml);
		
		Element loginConfElem = configDocument.getRootElement();
		
		// At most one existing policy with the same name (case-insensitive) is removed. The loop
		// breaks right after removing because JDOM's getChildren returns a live list, and
		// continuing to iterate it after a removal would fail.
		for (Element loginConfCurr : (List<Element>)loginConfElem.getChildren("application-policy")) {
			if (securityDomainName.equalsIgnoreCase(loginConfCurr.getAttributeValue("name"))) {
				loginConfElem.removeContent(loginConfCurr);
				break;
			}
		}
		
		// The new policy is appended at the end of the root, so the rewritten file keeps the other
		// policies in their original order.
		loginConfElem.addContent(newPolicy);
		
		
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(loginConfigXml);
			XMLOutputter xmlOutput = new XMLOutputter(Format.getPrettyFormat());

			xmlOutput.output(configDocument, fos);
			fos.flush();
		} finally {
			try {fos.close();} catch (Exception e) {}	
		}		
	}
	
	//Serializa o objeto DS para um estado persistente de XML...
	public Element buildDsDataXML (boolean includePass) throws Exception {
		Element dsData = new Element("dsData");
			
		//Tipo da base
		Element dbTypeElem = new Element("dbType");
		dbTypeElem.setText(this.dbType.getDbDescription());
		dbTypeElem.setAttribute("id", String.valueOf(this.dbType.getId()));
		dsData.addContent(dbTypeElem);
		
		
		XMLUtils.addContentElement(dsData, "host", this.host);
		XMLUtils.addContentElement(dsData, "sidInstance", this.sidInstance);
		XMLUtils.addContentElement(dsData, "port", String.valueOf(this.port));
		XMLUtils.addContentElement(dsData, "user", this.user);
		
		if (includePass) {
			XMLUtils.addContentElement(dsData, "cryptedPass", this.cryptedPass?"true":"false");
			XMLUtils.addContentElement(dsData, "pass", this.pass);
		}
		
		XMLUtils.addContentElement(dsData, "databaseName", this.databaseName);
		XMLUtils.addContentElement(dsData, "customJdbcString", this.customJdbcString);
		XMLUtils.addContentElement(dsData, "poolSizeMin", String.valueOf(this.poolSizeMin));
		XMLUtils.addContentElement(dsData, "poolSizeMax", String.valueOf(this.poolSizeMax));
		
		return dsData;
		
	}
	
	/**
	 * Any failure, such as a missing element or non-numeric text, yields 0, which the rest of the
	 * class treats as "pool size not configured".
	 */
	private static int readPoolSizeElement(Element localTXElem, String elementName) {
		try {
			return XMLUtils.getContentChildAsBigDecimal(localTXElem, elementName).intValue(); 
		} catch (Exception e) {			
		}
		
		return 0;
	}
	
	


	/**
	 * Manual run against Oracle. The port stays 0 and is filled with the default by
	 * buildJdbcString, and the password is kept as given because cryptedPass is false. It inserts
	 * one row into TDDTAB, and the finally block closes the connection even when the insert fails.
	 */
	public static void main(String[] args) throws Exception {	
		DataSource ds = new DataSource();
		ds.setHost("192.168.0.210");
		ds.setSidInstance(ORACLE_SID);
		ds.setDbType(DBType.ORACLE);
		ds.setUser("TESTEJAVA");		
		ds.setPass("PASSWORD_PLACEHOLDER");
		
		
		Connection c = null;		
		try {
			c = ds.getConnection();
			PreparedStatement ps = c.prepareStatement("INSERT INTO TDDTAB (NOMETAB, DESCRTAB, TIPONUMERACAO, NUCAMPONUMERACAO, CONTROLE) VALUES(?, ?, ?, ?, ?) ");
			ps.setString(1, "TGFPAR");
			ps.setString(2, "Parceiros");
			ps.setString(3, "A");
			ps.setInt(4, 2);
			ps.setString(5, "0");
			
			
			ps.execute();
		} finally {
			EnvironmentUtil.close(c);
		}
	}	

}
