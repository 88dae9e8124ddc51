/*
 * Maps EFD-Reinf event codes and environment type codes to fixed database table and column names,
 * and rejects one environment type. The lookup methods compare their argument against the
 * constants in Evento and TipoAmbiente with constant-first equals, so a null argument never throws
 * and simply matches nothing. Unknown codes give an empty string rather than an error.
 * validarTipoAmbiente throws only for the code "3".
 */
package com.meldaria.util;

public class ReinfUtils {
	
	public static final String REMOVER_CONTRIBUINTE = "RemoverContribuinte";
	public static final int LIMPAR_BASE_DADOS = 0;
	
	/**
	 * Plain int codes running from 0 to 10.
	 */
	public interface Status {
		int REFERENCIA_NAO_INICIADA = 0;
		int EVENTOS_PENDENTES_PARA_O_ENVIO = 1;
		int EVENTOS_ENVIADOS_SUCESSO_PENDENTES_FINALIZACAO = 2;
		int EVENTOS_AGUARDANDO_CORRECAO = 3;
		int EVENTOS_FINALIZADOS_SUCESSO_PENDENTES_FECHAMENTO = 4;
		int REFERENCIA_FINALIZADA_ALTERACOES_APOS_FECHAMENTO = 5;
		int EM_PROCESSO_DE_FECHAMENTO = 6;
		int REFERENCIA_FECHADA_COM_SUCESSO = 7;
		int EM_PROCESSO_DE_REABERTURA = 8;
		int REFERENCIA_REABERTA_COM_SUCESSO = 9;
		int ALTERACOES_PENDENTES_DE_GERACAO = 10;
	}
	
	public interface Evento {
		String R1000 = "R1000";
		String R1070 = "R1070";
		String R2010 = "R2010";
		String R2020 = "R2020";
		String R2040 = "R2040";
		String R2050 = "R2050";
		String R2060 = "R2060";
		String R2098 = "R2098";
		String R2099 = "R2099";
		String TODOS = "TODOS";
	}
	
	/**
	 * The codes are the strings "1" to "3", not ints. "3" is the only value validarTipoAmbiente
	 * rejects.
	 */
	public interface TipoAmbiente {
		String PRODUCAO = "1";
		String PRE_PRODUCAO_DADOS_REAIS = "2";
		String PRE_PRODUCAO_DADOS_FICTICIOS = "3";
	}
	
	public static String getTableNameFromEventName(String event) throws Exception {
        String tableName = "";

        if ( ReinfUtils.Evento.R1000.equals(event) ) {
            tableName = "TRIICR";
        } else if ( ReinfUtils.Evento.R1070.equals(event) ) {
            tableName = "TRIPAJR";
        } else if ( ReinfUtils.Evento.R2010.equals(event) ) {
            tableName = "TRIRCST";
        } else if ( ReinfUtils.Evento.R2020.equals(event) ) {
            tableName = "TRIRCSP";
        } else if ( ReinfUtils.Evento.R2040.equals(event) ) {
            tableName = "TRIRRAD";
        } else if ( ReinfUtils.Evento.R2050.equals(event) ) {
            tableName = "TRICPPR";
        } else if ( ReinfUtils.Evento.R2060.equals(event) ) {
            tableName = "TRICPRB";
        } else if ( ReinfUtils.Evento.R2098.equals(event) ) {
            tableName = "TRIREP";
        } else if ( ReinfUtils.Evento.R2099.equals(event) ) {
            tableName = "TRIFEP";
        }

        return tableName;
    }
	
    /**
     * "1", "2" and "3" each pick one column name; for example, "2" gives "DTREFPREPRODREAISREINF".
     * Any other value, null included, returns "".
     */
    public static String getNomeColunaReferenciaPeloAmbiente(String tipoAmbiente) throws Exception {

        String nomeColuna = "";

        if ( ReinfUtils.TipoAmbiente.PRODUCAO.equals(tipoAmbiente) ) {
            nomeColuna = "DTREFPRODREINF";
        } else if ( ReinfUtils.TipoAmbiente.PRE_PRODUCAO_DADOS_REAIS.equals(tipoAmbiente) ) {
            nomeColuna = "DTREFPREPRODREAISREINF";
        } else if ( ReinfUtils.TipoAmbiente.PRE_PRODUCAO_DADOS_FICTICIOS.equals(tipoAmbiente) ) {
            nomeColuna = "DTREFPREPRODFICTREINF";
        }

        return nomeColuna;
    }
    
    /**
     * Delegates to the two-argument overload with a fixed default message.
     */
    public static void validarTipoAmbiente(String tipoAmbiente) throws Exception {
        String defaultMessage = "A partir da vers\u00e3o 1.3.02 do leiaute da EFD-Reinf o tipo de ambiente Produ\u00e7\u00e3o restrita - dados fict\u00edcios n\u00e3o \u00e9 mais recepcionado.";

        validarTipoAmbiente(tipoAmbiente, defaultMessage);
    }

    /**
     * Throws a plain Exception carrying msgErro only when tipoAmbiente equals "3". Null and every
     * other value return normally.
     */
    public static void validarTipoAmbiente(String tipoAmbiente, String msgErro) throws Exception {
        if ( ReinfUtils.TipoAmbiente.PRE_PRODUCAO_DADOS_FICTICIOS.equals(tipoAmbiente) ) {
            throw new Exception(msgErro);
        }
    }

}
