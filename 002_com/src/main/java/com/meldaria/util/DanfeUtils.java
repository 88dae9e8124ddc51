/*
 * Formatting helpers for note fields, plus two database lookups. The format* methods apply fixed
 * masks through StringFormat or DecimalFormat and return null for null or empty input. getFaturas
 * turns the installments of one note into a single text line. getProtocolo reads the note's header
 * row and either returns a number with an optional timestamp or hands the row to
 * gerarChaveContingencia, which adds a partner query. Failures in either lookup are printed and
 * then rethrown as SQLException.
 */
package com.meldaria.util;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class DanfeUtils {

	public static String formatTelefone(String telefone) {
		StringFormat telefoneFormat = new StringFormat();

		// Eleven positions split 3-4-4.
		telefoneFormat.setPattern("###-####-####");

		return (!StringUtils.isEmpty(telefone)) ? telefoneFormat.format(telefone)
				: null;

	} // end formatTelefone

	public static String formatChaveNFe(String chaveNFe) {
		StringFormat chaveNFeFormat = new StringFormat();

		// Forty-four positions in eleven groups of four.
		chaveNFeFormat.setPattern("#### #### #### #### #### #### #### #### #### #### ####");

		return (!StringUtils.isEmpty(chaveNFe)) ? chaveNFeFormat.format(chaveNFe) : null;

	} // end formatChaveNFe

	public static String formatCnpj(String cnpj) {
		return (!StringUtils.isEmpty(cnpj)) ? StringUtils.formataCgcCpf(cnpj) : null;

	} // end formatCnpj

	public static String formatCep(String cep) {
		StringFormat cepFormat = new StringFormat();

		cepFormat.setPattern("##.###-###");

		return (!StringUtils.isEmpty(cep)) ? cepFormat.format(cep) : null;

	} // end formatCep

	public static String formatNumeroNota(BigDecimal numeroNota) {
		// Groups thousands with no decimals, using the default locale's separator, e.g. 12345
		// becomes "12,345" or "12.345".
		NumberFormat numeroNotaFormat = new DecimalFormat("###,##0");

		return (numeroNota != null) ? numeroNotaFormat.format(numeroNota) : null;

	} // end formatNumeroNota

	/**
	 * A new pt-BR currency formatter is created on each call because NumberFormat is not
	 * thread-safe.
	 */
	public static String getCurrency(BigDecimal value) {
		NumberFormat currencyFormat = NumberFormat
				.getCurrencyInstance(new Locale("pt", "BR"));

		return (value != null) ? currencyFormat.format(value) : null;

	} // end getCurrency

	public static String getExtenso(BigDecimal value) {
		return Extenso.getExtenso(value);

	} // end getExtenso

	/**
	 * Rows whose NUNOTA equals numeroNota are read in due-date order, and rows with DESDOBDUPL 'F'
	 * or 'K' are skipped while a null DESDOBDUPL is kept. Each row adds " Dup=" + NUMNOTA through
	 * stringZero width 9 + "-" + installment through width 2, then " Venc=" and the dd/MM/yyyy
	 * date, then " Valor=" and the amount with two decimals. Entries are joined by " | ", and no
	 * rows gives "".
	 */
	public static String getFaturas(BigDecimal numeroNota, Connection dbConnection)
			throws SQLException {
		if (numeroNota == null) {
			throw new IllegalArgumentException("Numero da nota não pode ser nulo!");
		} // end if

		PreparedStatement sqlStatement = null;
		ResultSet resultSet = null;
		try {
			StringBuffer sqlBuf = new StringBuffer(256);
			sqlBuf.append(" SELECT ");
			sqlBuf.append(" FIN.VLRDESDOB,");
			sqlBuf.append(" FIN.DTVENC,");
			sqlBuf.append(" FIN.NUMNOTA");
			sqlBuf.append(" FROM TGFFIN FIN");
			sqlBuf.append(" WHERE FIN.NUNOTA = ?");
			sqlBuf.append(" AND (FIN.DESDOBDUPL IS NULL OR FIN.DESDOBDUPL NOT IN ('F', 'K'))");
			sqlBuf.append(" ORDER BY FIN.DTVENC");

			sqlStatement = dbConnection.prepareStatement(sqlBuf.toString(),
					ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);

			sqlStatement.setBigDecimal(1, numeroNota);

			resultSet = sqlStatement.executeQuery();

			// The counter restarts at 1 on every call and follows the due-date order of the rows.
			int parcela = 1;

			StringBuffer fatura = new StringBuffer(256);

			SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");

			NumberFormat currencyFormt = new DecimalFormat("#,##0.00");

			while (resultSet.next()) {
				if (fatura.length() > 0) {
					fatura.append(" | ");
				} // end if

				fatura.append(" Dup="
						+ StringUtils.stringZero(resultSet.getBigDecimal("NUMNOTA"), 9) + "-"
						+ StringUtils.stringZero(Integer.valueOf(parcela++), 2));
				fatura.append(" Venc=" + sdf.format(resultSet.getTimestamp("DTVENC")));
				fatura.append(" Valor=" + currencyFormt.format(resultSet.getDouble("VLRDESDOB")));
			} // end while

			return fatura.toString();

		} catch (Exception e) {
			e.printStackTrace();
			throw new SQLException(e);

		} finally {

			if (sqlStatement != null) {
				sqlStatement.close();
			} // end if
		} // end finally

	} // end getFaturas


	/**
	 * Reads the TGFCAB row for NUNOTA, and if there is no row it returns "". TPEMISNFE 2 returns
	 * the contingency key, 4 uses NUMREGDPEC/DHREGDPEC, and anything else uses NUMPROTOC/DHPROTOC.
	 * The number is followed by a space and dd/MM/yyyy HH:mm:ss when the timestamp is present. A
	 * null number appends the text "null".
	 */
	public static String getProtocolo(BigDecimal numeroNota, Connection conn)throws SQLException {
		PreparedStatement pstm = null;
		try {
			pstm = conn.prepareStatement("SELECT * FROM TGFCAB WHERE NUNOTA = ?");
			pstm.setBigDecimal(1, numeroNota);
			
			ResultSet rset = pstm.executeQuery();
			
			SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
			
			StringBuilder protocolo = new StringBuilder();
			
			if (rset.next()) {
				int tipoEmissao = rset.getInt("TPEMISNFE");
				Timestamp dhRecebimento = null;
				BigDecimal numero = null;
				switch(tipoEmissao) {
				case 2:
					// The return value is computed before the finally block closes pstm, so
					// gerarChaveContingencia can still read this open row.
					return gerarChaveContingencia(rset, conn);
				case 4:
					numero = rset.getBigDecimal("NUMREGDPEC");
					dhRecebimento = rset.getTimestamp("DHREGDPEC");
					break;
				default:
					numero = rset.getBigDecimal("NUMPROTOC");
					dhRecebimento = rset.getTimestamp("DHPROTOC");
					break;
				}
				protocolo.append(numero);
				
				if(dhRecebimento != null) {
					protocolo.append(" ").append(df.format(dhRecebimento));
				}
			} //end if
			return protocolo.toString();
		} catch (Exception e) {
			e.printStackTrace();
			throw new SQLException(e);

		} finally {
			if (pstm != null) {
				pstm.close();
			} //end if
		} //end finally
	} //end getProtocolo
	
	/**
	 * Builds digits from the caller's open row: the partner's IBGE state code through stringZero
	 * width 2, a literal "2", CGC_CPF through width 14, the 14 digits of VLRNOTA, one flag each
	 * for BASEICMS and BASESUBSTIT (1 when nonzero, 2 when zero or null), and the DTNEG day. That
	 * is 35 digits, plus a check digit over all of them, giving 36, shown as nine groups of four.
	 * When no partner row is found, both values stay null.
	 */
	private static String gerarChaveContingencia(ResultSet rset, Connection conn) throws SQLException{
		StringBuilder chaveContingencia = new StringBuilder();

		String ufParceiro = null;
		String cgcCpf = null;
		PreparedStatement pstm = null;
		try {
			StringBuilder sql = new StringBuilder();
			sql.append(" SELECT UF.CODIBGE, P.CGC_CPF ");
			sql.append(" FROM TGFPAR P");
			sql.append(" INNER JOIN TSICID C ON (P.CODCID = C.CODCID)");
			sql.append(" INNER JOIN TSIUFS UF ON (UF.CODUF = C.UF)");
			sql.append(" WHERE P.CODPARC = ?");
			
			pstm = conn.prepareStatement(sql.toString());
			BigDecimal codigoParceiro = rset.getBigDecimal("CODPARC");
			pstm.setBigDecimal(1, codigoParceiro);
			ResultSet rsetParc = pstm.executeQuery();
			
			if(rsetParc.next()) {
				BigDecimal codigoIbge = rsetParc.getBigDecimal("CODIBGE");
				ufParceiro = (codigoIbge != null) ? codigoIbge.toString():"";
				cgcCpf = rsetParc.getString("CGC_CPF");
			}
		}finally {
			if(pstm != null) {
				pstm.close();
			} //end if
		}//end finally
		
		chaveContingencia.append(StringUtils.stringZero(ufParceiro, 2));
		chaveContingencia.append("2");
		chaveContingencia.append(StringUtils.stringZero(cgcCpf, 14));
		
		// VLRNOTA 1234.5 formats to "000000001234.50". Removing "," or "." whichever the locale
		// uses leaves "00000000123450".
		DecimalFormat decFormat = new DecimalFormat("000000000000.00");
		
		String valor = decFormat.format(rset.getBigDecimal("VLRNOTA"));
		
		chaveContingencia.append(valor.replaceAll("[,.]", ""));
		
		int icmsp = BigDecimalUtil.getValueOrZero(rset.getBigDecimal("BASEICMS")).doubleValue() == 0?2:1;
		int icmss = BigDecimalUtil.getValueOrZero(rset.getBigDecimal("BASESUBSTIT")).doubleValue() == 0?2:1;
		
		chaveContingencia.append(icmsp);
		chaveContingencia.append(icmss);
		
		SimpleDateFormat dateFormat = new SimpleDateFormat("dd");
		chaveContingencia.append(dateFormat.format(rset.getTimestamp("DTNEG")));
		chaveContingencia.append(StringUtils.digitoVerificador(chaveContingencia.toString()));

		StringFormat chaveNFeFormat = new StringFormat();

		chaveNFeFormat.setPattern("#### #### #### #### #### #### #### #### ####");

		return (chaveNFeFormat.format(chaveContingencia.toString()));
		
	} //end gerarChaveContingencia
} // end DanfeUtils
