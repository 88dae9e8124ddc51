/*
 * Holds the settings for one database connection (Oracle, Oracle RAC, or SQL Server through the
 * Microsoft or jTDS driver) and converts them to and from a datasources XML tree. fromMgeDsXml
 * parses such a file into an instance, and getAsMgeDsXML writes one back with the same element
 * names. The type code set by setDbType decides which URL getJdbcString builds and which class
 * getDriverJdbc names. getConnection and testConnection combine those with user and pass to open a
 * connection through DriverManager. A non-empty customJdbcString overrides any built URL, which is
 * how RAC descriptors read from the file are kept.
 */
package com.meldaria.util;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

/**
 * Representa dados de conexão com o banco de dados.
 */

public class DataSource {

    /**
     * Written as the jndi-name element by getAsMgeDsXML.
     */
    public static final String JNDI_NAME = "MGEDS";
    
    public static final int DBTYPE_ORACLE = 0;

    public static final String ORACLE_DESCRPTION = "Oracle";
    
    public static final int DBTYPE_ORACLE_RAC = 1;

    public static final String ORACLE_DESCRPTION_RAC = "Oracle (Rac)";

    public static final String ORACLE_DRIVER = "oracle.jdbc.driver.OracleDriver";

    /**
     * Fallback port used by fromMgeDsXml when the Oracle URL's port is not a number; getJdbcString
     * does not use it.
     */
    public static final int ORACLE_PORT = 1521;

    private static final String EXCEPTION_SORTER_CLASS_NAME = "org.jboss.resource.adapter.jdbc.vendor.OracleExceptionSorter";
    
    private static final String TRANSACTION_ISOLATION = "TRANSACTION_READ_COMMITTED";

    public static final int DBTYPE_MSSQL = 2;

    public static final String MSSQL_DESCRIPTION = "Ms SQL Server (Driver Ms)";

    public static final String MSSQL_DRIVER = "com.microsoft.sqlserver.jdbc.SQLServerDriver";

    /**
     * Default port for SQL Server URLs: fromMgeDsXml assumes it when the URL has no port, and
     * getJdbcString omits the port when it equals this value.
     */
    public static final int MSSQL_PORT = 1433;
    
    public static final int DBTYPE_MSSQL_JTDS = 3;

    public static final String MSSQL_DESCRIPTION_JTDS = "Ms SQL Server (Driver JTDS)";

    public static final String MSSQL_DRIVER_JTDS = "net.sourceforge.jtds.jdbc.Driver";

    /**
     * The type defaults to Oracle, but dbDescription stays null until setDbType is called.
     */
    private int dbType = DBTYPE_ORACLE;

    private String dbDescription;

    /**
     * Endereço onde se localiza o servidor de banco.
     */
    private String host = "";

    /**
     * Holds the Oracle SID for Oracle URLs, or the SQL Server instance name for the Microsoft and
     * jTDS URLs.
     */
    private String sidInstance = "";

    /**
     * Porta de conexão.
     */
    private int port = 0;

    /**
     * Usuario que vai se conectar.
     */
    private String user = "";

    /**
     * Senha para conexão.
     */
    private String pass = "";

    /**
     * Nome do banco de dados
     */
    private String databaseName = "";
    
    /**
     * String JDBC customizada (Usada na configuração do RAC)
     */
    private String customJdbcString = "";

    
    public boolean isOracleType() {
		if(dbType==DBTYPE_ORACLE || dbType==DBTYPE_ORACLE_RAC)
			return true;
		else
			return false;
	}

	
	
	/**
	 * @return the customJdbcString
	 */
	public String getCustomJdbcString() {
		return customJdbcString;
	}

	/**
	 * @param customJdbcString the customJdbcString to set
	 */
	public void setCustomJdbcString(String customJdbcString) {
		this.customJdbcString = customJdbcString;
	}

	public String getDBTypeDescription() {
        return dbDescription;
    }

    /**
     * Stores the code as given; a code outside the four known types keeps that value but gets the
     * fallback description text.
     */
    public void setDbType(int dbType) {
        this.dbType = dbType;
        switch (dbType) {
        case DBTYPE_ORACLE:
            this.dbDescription = ORACLE_DESCRPTION;
            break;
        case DBTYPE_ORACLE_RAC:
        	this.dbDescription = ORACLE_DESCRPTION_RAC;
        	break;
        case DBTYPE_MSSQL:
            this.dbDescription = MSSQL_DESCRIPTION;
            break;
        case DBTYPE_MSSQL_JTDS:
            this.dbDescription = MSSQL_DESCRIPTION_JTDS;
            break;
        default:
            this.dbDescription = "Tipo de conexão indefinida";
        }
    }

    public int getDbType() {
        return dbType;
    }

    public String getDBDescription() {
        return dbDescription;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getSidInstance() {
        return sidInstance;
    }

    public void setSidInstance(String sidInstance) {
        this.sidInstance = sidInstance;
    }

    /**
     * True only for a non-null value that is not blank after trimming, so "  " counts as no
     * instance and adds no instance parameter to the URL.
     */
    public boolean hasSidInsntance() {
        if (sidInstance != null && !sidInstance.trim().equals("")) {
            return true;
        }
        return false;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getPass() {
        return pass;
    }

    public void setPass(String pass) {
        this.pass = pass;
    }

    public String getDatabaseName() {
        return databaseName;
    }

    public void setDatabaseName(String databaseName) {
        this.databaseName = databaseName;
    }

    /**
     * Obtém informação de conexão a partir da instancia da classe DataSource no
     * formato do arquivo mge-ds.xml
     * 
     * @return Element
     */
    public Element getAsMgeDsXML() {
        Element dataSources = new Element("datasources");
        Element localTXDataSourceElem = new Element("local-tx-datasource");

        Element jndiElem = new Element("jndi-name");
        jndiElem.setText(JNDI_NAME);

        Element connectionURLElem = new Element("connection-url");
        connectionURLElem.setText(getJdbcString());
        
        Element driverClassElem = new Element("driver-class");
        driverClassElem.setText(getDriverJdbc());

        Element userElem = new Element("user-name");
        userElem.setText(user);

        Element passElem = new Element("password");
        passElem.setText(pass);

        localTXDataSourceElem.addContent(jndiElem);
        localTXDataSourceElem.addContent(connectionURLElem);
        localTXDataSourceElem.addContent(driverClassElem);
        localTXDataSourceElem.addContent(userElem);
        localTXDataSourceElem.addContent(passElem);

        // The exception sorter element is added for both Oracle types only; SQL Server entries get
        // just the common elements plus transaction isolation.
        if (isOracleType()) {
            Element exceptionElem = new Element(
                    "exception-sorter-class-name");
            exceptionElem.setText(EXCEPTION_SORTER_CLASS_NAME);
            localTXDataSourceElem.addContent(exceptionElem);
        }
        Element transactionElem = new Element("transaction-isolation");
        transactionElem.setText(TRANSACTION_ISOLATION);
        
        localTXDataSourceElem.addContent(transactionElem);

        dataSources.addContent(localTXDataSourceElem);

        return dataSources;
    }

    /**
     * Retorna string de conexão jdbc para o banco especificado.
     * 
     * @return String
     */
    public String getJdbcString() {
    	
    	// The custom string wins whenever StringUtils.getEmptyAsNull does not return null for it,
    	// so RAC descriptors pass through unchanged.
    	if(StringUtils.getEmptyAsNull(customJdbcString)!=null)
    		return customJdbcString;
    		
        StringBuilder jdbcStb = new StringBuilder();

        // Example: host db1, port 1521, SID ORCL gives jdbc:oracle:thin:@db1:1521:ORCL.
        if (dbType == DBTYPE_ORACLE) {
            jdbcStb.append("jdbc:oracle:thin:@");
            jdbcStb.append(host);
            jdbcStb.append(":");
            jdbcStb.append(port);
            jdbcStb.append(":");
            jdbcStb.append(sidInstance);
        } else if(dbType == DBTYPE_MSSQL_JTDS){
        	jdbcStb.append("jdbc:jtds:sqlserver://");
        	jdbcStb.append(host);
        	jdbcStb.append(":");
        	jdbcStb.append(port);
        	jdbcStb.append(";DatabaseName=");
        	jdbcStb.append(databaseName);
            if (hasSidInsntance()) {
                jdbcStb.append(";instance=");
                jdbcStb.append(sidInstance);
            }
        } else {
            jdbcStb.append("jdbc:sqlserver://");
            jdbcStb.append(host);
            if (port != MSSQL_PORT) {
                jdbcStb.append(":");
                jdbcStb.append(port);
            }
            if (hasSidInsntance()) {
                jdbcStb.append(";instanceName=");
                jdbcStb.append(sidInstance);
            }
            jdbcStb.append(";databaseName=");
            jdbcStb.append(databaseName);
            jdbcStb.append(";lastUpdateCount=true");
        }

        return jdbcStb.toString();
    }

    /**
     * Obtém informação de conexão a partir do arquivo mge-ds.xml
     * 
     * @return DataSource
     * @throws Exception
     */
    @SuppressWarnings("unchecked")
    public static DataSource fromMgeDsXml(File mgeds) throws Exception {

        DataSource ds = new DataSource();

        // A missing file yields no partial instance; the else branch throws IllegalStateException
        // instead.
        if (mgeds.exists()) {

            SAXBuilder saxBuilder = new SAXBuilder();
            // Não resolve entidades nem DTDs externas
            saxBuilder.setFeature("http://xml.org/sax/features/external-general-entities", false);
            saxBuilder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            saxBuilder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            Document document = saxBuilder.build(mgeds);
            Element dataSource = document.getRootElement()
                    .getChild("local-tx-datasource");

            // The type is chosen by a case-sensitive search for "oracle" in the driver class; any
            // other driver is parsed as a SQL Server URL.
            if (!dataSource.getChild("driver-class").getValue().contains(
                    "oracle")
                    ) {

                String urlJdbc = dataSource.getChild("connection-url")
                        .getValue().trim();
                
                if (urlJdbc.startsWith("jdbc:jtds")) {
                	ds.setDbType(DataSource.DBTYPE_MSSQL_JTDS);
                } else {
                    ds.setDbType(DataSource.DBTYPE_MSSQL);
                }
                
                int firstSemicolon = urlJdbc.indexOf(";");
                int hostPortStart = urlJdbc.indexOf("//");
                hostPortStart = hostPortStart + 2;
                String hostPortStr = urlJdbc.substring(hostPortStart,
                        firstSemicolon);

                int portColon = hostPortStr.indexOf(":");
                // The port is preset to 1433, so a URL without a port, or one whose port fails to
                // parse, keeps 1433. The host is set before the parse and survives a bad port.
                ds.setPort(MSSQL_PORT);
                if (portColon > -1) {

                    try {
                        ds.setHost(hostPortStr.substring(0, portColon));
                        ds.setPort(Integer.valueOf(hostPortStr
                                .substring(portColon + 1).trim()));
                    } catch (Exception e) {
                    }
                } else {
                    ds.setHost(hostPortStr);
                }

                String parametersString = urlJdbc.substring(firstSemicolon,
                        urlJdbc.length());

                // Each ';'-separated parameter must be name=value with both sides non-empty after
                // trimming, or the whole parse fails with IllegalStateException.
                StringTokenizer st = new StringTokenizer(parametersString, ";");

                while (st.hasMoreTokens()) {
                    String token = st.nextToken();

                    int equalIndex = token.indexOf('=');

                    if (equalIndex < 0) {
                        throw new IllegalStateException(
                                "URL de conexão com formato inválido no arquivo mge-ds.xml: "
                                        + urlJdbc);
                    }
                    String parName = token.substring(0, equalIndex).trim();
                    String parValue = token.substring(equalIndex + 1).trim();

                    if (parName.length() == 0 || parValue.length() == 0) {
                        throw new IllegalStateException(
                                "Parametro na URL de conexão com formato inválido no arquivo mge-ds.xml: "
                                        + urlJdbc);
                    }

                    parName = parName.toUpperCase();

                    // Names are matched by substring after upper-casing, so instanceName and
                    // instance both fill sidInstance, and databaseName and DatabaseName both fill
                    // databaseName. Other parameters, such as lastUpdateCount, are ignored.
                    if (parName.contains("INSTANCE")) {
                        ds.setSidInstance(parValue);
                    } else if (parName.contains("BASENAME")) {
                        ds.setDatabaseName(parValue);
                    }

                }
            } else {
            	
            	
            	String url = dataSource.getChild("connection-url").getValue();
            	// Detects a RAC descriptor such as "@ (DESCRIPTION =", allowing whitespace around
            	// the parenthesis and the equals sign. The whole URL is kept as the custom string,
            	// and host, port and SID keep their defaults.
            	Pattern racPattern = Pattern.compile("@\\s*\\(\\s*DESCRIPTION\\s*=");
            	Matcher matcher = racPattern.matcher(url);
            	if(matcher.find()){
            		ds.setDbType(DBTYPE_ORACLE_RAC);
            		ds.setCustomJdbcString(url);
            	} else {
            		ds.setDbType(DBTYPE_ORACLE);

            		// Example: jdbc:oracle:thin:@db1:1521:ORCL becomes "db1:1521:ORCL", which is
            		// split on ':' into host db1, port 1521 and SID ORCL. If there are fewer than
            		// three tokens, nextToken throws NoSuchElementException.
            		url = url.substring(url.indexOf("@") + 1);
            		StringTokenizer st = new StringTokenizer(url, ":");

            		ds.setHost(st.nextToken());

            		String port = st.nextToken();
            		try {
            			ds.setPort(Integer.valueOf(port));
            		} catch (Exception ex) {
            			ds.setPort(ORACLE_PORT);
            		}
            		ds.setSidInstance(st.nextToken());
            	}
                
            }
            // User and password are read for every type, after the type-specific parsing, so both
            // elements must be present in any file.
            ds.setUser(dataSource.getChild("user-name").getValue());
            ds.setPass(dataSource.getChild("password").getValue());
        } else {
            throw new IllegalStateException(
                    "Não foi possível obter informações de conexão com o banco de dados.");
        }
        return ds;
    }

    /**
     * Tenta criar uma conexão.
     * 
     * @return true se conexão bem sucedida.
     */
    public boolean testConnection() {

        // Any failure (opening the connection, creating the statement or running the query) makes
        // the result false and prints the stack trace. Success requires the TSIUSU table to be
        // queryable by this user.
        boolean test = true;
        
        java.sql.Connection conn = null;

        try {
            conn = getConnection();
            Statement st = conn.createStatement();
            st.executeQuery("SELECT 1 FROM TSIUSU");
        } catch (Exception e) {
            test = false;
            e.printStackTrace();
        }finally{
            // Errors from close are ignored, including the one raised when getConnection failed
            // and conn is still null.
            try{conn.close();} catch (Exception e) {}
        }

        return test;
    }

    /**
     * Retorna uma conexão com o banco de dados.
     * 
     * @return java.sql.Connection
     * @throws Exception
     */
    public java.sql.Connection getConnection() throws Exception {

        // Loading the driver class registers it with DriverManager once.
        Class.forName(getDriverJdbc());
        // Uses getJdbcString, so a non-empty custom string takes precedence over host, port and
        // instance here as well.
        java.sql.Connection conn = DriverManager.getConnection(
                getJdbcString(), user, pass);
        return conn;
    }

    /**
     * Retorna o driver para o banco.
     * 
     * @return String
     */
    public String getDriverJdbc() {
		// Both Oracle types share one driver. Every other code except jTDS falls through to the
		// Microsoft driver and prints a line on each call, which includes every getConnection and
		// getAsMgeDsXML.
		if(isOracleType()) {
			return ORACLE_DRIVER;
		} else {
			if (dbType == DBTYPE_MSSQL_JTDS) {
			    return MSSQL_DRIVER_JTDS;
			} else {
	            System.out.println("Driver MS SQL Server");
	            return MSSQL_DRIVER;
	        }
		}
    }

    @Override
    public DataSource clone() {
        DataSource clone = new DataSource();
        clone.dbType = dbType;
        clone.dbDescription = dbDescription;
        
        clone.customJdbcString = customJdbcString;
        
        clone.host = host;
        clone.sidInstance = sidInstance;

        clone.port = port;
        clone.user = user;
        clone.pass = pass;
        clone.databaseName = databaseName;
        return clone;
    }

}
