/*
 * Static helpers for report expressions over JDBC. pdes runs a one-row query assembled from
 * column, table and condition text and returns the first column as a string. The conectar* methods
 * load a driver class by name, build a JDBC URL and open a connection through conectar, and the
 * caller then owns that connection and must close it. stp builds a stored-procedure call escape
 * from type/value pairs, binds the values and can return one registered output value.
 */
package br.com.meldaria.jasperfuncs;

import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class Funcoes {
	
	/**
	 * When the port equals this value it is left out of the SQL Server URL.
	 */
	private static final int SQLSERVER_PORTAPADRAO = 1433;
	
	/**
	 * The three fragments are concatenated verbatim into "SELECT col FROM table WHERE cond", so
	 * each must already be valid SQL text, e.g. pdes(c, "NOME", "T", "ID = 1"); setMaxRows(1)
	 * means only the first row is ever read, and any failure, including a bad fragment, comes back
	 * as an IllegalArgumentException carrying the cause.
	 */
	public static String pdes(Connection c, String sCol, String sTable, String sWhere) {
		
		PreparedStatement pstm = null;
		String result;
		try {
			try {
				StringBuffer sSQL = new StringBuffer();
				sSQL.append(" SELECT ");
				sSQL.append(sCol);
				sSQL.append(" FROM ");
				sSQL.append(sTable);
				sSQL.append(" WHERE ");
				sSQL.append(sWhere);
				pstm = c.prepareStatement(sSQL.toString(), ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
				pstm.setMaxRows(1);
				ResultSet rs = pstm.executeQuery();
				result = "";
				if (rs.next()) {
					result = rs.getString(1);
				} // end if
			} catch (Exception e) {
				IllegalArgumentException ie = new IllegalArgumentException();
				ie.initCause(e);
				throw ie;
			} // end catch
		} finally {
			// Runs whether the query succeeded or threw, so the statement is closed before the
			// exception reaches the caller.
			JdbcUtils.closeStatement(pstm);
		} // end finally

		// Both an empty result and an SQL NULL in the first column end up as "", so callers never
		// receive null.
		if (result == null) {
			result = "";
		} // end if

		return result;
	} // end method pdes
	
	public static Connection conectarOracle(String ip, String numeroPorta, String servico, String usuario, String senha) {
		carregarDriver("oracle.jdbc.driver.OracleDriver");
		
		StringBuilder url = new StringBuilder();
		url.append("jdbc:oracle:thin:@").append(ip);
		url.append(":").append(numeroPorta);
		url.append(":").append(servico);
		
		return conectar(url.toString(), usuario, senha);
	}
	
	/**
	 * Same as the six-argument form with no instance name.
	 */
	public static Connection conectarSqlServer(String ip, String numeroPorta, String nomeBanco,String usuario, String senha) {
		return conectarSqlServer(ip, numeroPorta, null, nomeBanco, usuario, senha);
	}
	
	public static Connection conectarSqlServer(String ip, String numeroPorta, String instancia, String nomeBanco,String usuario, String senha) {
		carregarDriver("com.microsoft.sqlserver.jdbc.SQLServerDriver");
		
		StringBuilder url = new StringBuilder();
		url.append("jdbc:sqlserver://").append(ip);
		
		if(Integer.parseInt(numeroPorta)!=SQLSERVER_PORTAPADRAO) {
			url.append(":").append(numeroPorta);
		}
		
		if(!StringUtils.isEmpty(instancia)) {
			url.append(";instanceName=").append(instancia);
		}
		
		url.append(";databaseName=").append(nomeBanco);		
		url.append(";lastUpdateCount=true");
		
		return conectar(url.toString(), usuario, senha);
	}
	
	/**
	 * Loading the class lets the driver register itself with DriverManager before conectar runs; a
	 * missing class becomes an IllegalArgumentException that names the driver.
	 */
	private static void carregarDriver(String driverName) {
		try {
			Class.forName(driverName);
			
		} catch (ClassNotFoundException e) {
			throw new IllegalArgumentException("Não foi possível carregar o driver: "+ driverName +".\nVerifique se o arquivo está em seu classpath");
			
		}
	}
	
	/**
	 * An SQLException is rethrown as IllegalArgumentException with the original as its cause.
	 */
	private static Connection conectar(String url, String usuario, String senha) {
		Connection conn = null;
		
		try {
			conn = DriverManager.getConnection(url, usuario, senha);
			
		} catch (SQLException e) {
			throw new IllegalArgumentException("Não foi possível conectar-se ao banco de dados. Verifique os dados da conexão.", e);
		}
		
		return conn;
	}
	
	/**
	 * An outType of 0 means no output parameter is registered, so the result is always null.
	 */
	public static Object stp(Connection c, String name, Object inParams[]) throws Exception{
		return stp(c, name, inParams, 0);
	}
	public static Object stp(Connection c, String name) throws Exception{
		return stp(c, name, new Object[]{}, 0);
	}

	/**
	 * inParams alternates a type code and a value: "T" binds a Timestamp, "S" a String, "N" a
	 * BigDecimal built from the value's toString. outType is a java.sql.Types code for one
	 * trailing output parameter. For example {"S","a","N",5} with outType Types.NUMERIC gives
	 * "{call name(?,?,?)}", binds positions 1 and 2, and reads position 3 back.
	 */
	public static Object stp(Connection c, String name, Object inParams[], int outType) throws Exception{
		CallableStatement cstmt = null;
		Object result = null;
		try{
			StringBuffer buf = new StringBuffer();
			buf.append("{call ").append(name).append("(");
			if( inParams.length > 0 ){
				// An odd length cannot be split into type/value pairs, so it is rejected before
				// anything is prepared.
				if( (inParams.length % 2) > 0 ) 
					throw new IllegalStateException("Parametros de entrada devem ser informados em pares de tipo e valor");
				int paramCount = inParams.length/2;
				for(int i=0;i<paramCount;i++){
					if( i > 0 )
						buf.append(",");
					buf.append("?");
				}
			}
			// The output placeholder always comes after every input, so its index equals p once
			// the binding loop ends.
			if( outType > 0 )
				buf.append(inParams.length > 0 ? ",?" : "?");
			buf.append(")}");
			cstmt = c.prepareCall(buf.toString());
			int p = 1;
			if( inParams.length > 0){
				int paramCount = inParams.length/2;
				for(int i=0,j=0;i<paramCount;i++,j=j+2){
					String type = (String) inParams[j];
					Object val = inParams[j+1];
					// A String date is parsed by its length: 10 characters as dd/MM/yyyy, 19 as
					// dd/MM/yyyy HH:mm:ss. Any other String stays a String, and the cast to Date
					// below then throws ClassCastException.
					if( "T".equalsIgnoreCase(type)){
						if( val instanceof String ){
							String s = (String) val;
							if( s.length() == "99/99/9999".length() ){
								java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("dd/MM/yyyy");
								val = sdf.parse(s);
							}else if( s.length() == "99/99/9999 99:99:99".length() ) {
								java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
								val = sdf.parse(s);
							}
						}
						cstmt.setTimestamp(p,new java.sql.Timestamp(((java.util.Date)val).getTime()));
					}else if( "S".equalsIgnoreCase(type) ){
						cstmt.setString(p,(String)val);
					}else if( "N".equalsIgnoreCase(type) ){
						cstmt.setBigDecimal(p,new BigDecimal(val.toString()));
					}
					p++;
				}
			}
			if( outType > 0 ){
				cstmt.registerOutParameter(p,outType);
			}
			cstmt.execute();	
			if( outType > 0 ){
				result = cstmt.getObject(p);
			}
		}finally{
			// The statement is closed even when binding, execution or reading the output fails.
			if( cstmt != null ) cstmt.close();
		}
		return result;
	}
	
}
