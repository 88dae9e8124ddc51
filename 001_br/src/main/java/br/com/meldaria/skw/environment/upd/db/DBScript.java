package br.com.meldaria.skw.environment.upd.db;

import java.math.BigDecimal;

/**
 * Um script de banco lido de um arquivo: o cabeçalho, o SQL e a sua posição no arquivo, a partir
 * de 1.
 */
public class DBScript {

	private String nome;
	private String nomeObjeto;
	private String nomeTabela;
	private String tipoObjeto;
	private String executar;
	private String script;
	private String wge;
	private BigDecimal requer;
	private BigDecimal ocorrencia;
	private int numScript;

	public String getId() {
		return String.valueOf(numScript);
	}

	public String getNome() {
		return nome;
	}

	public void setNome(String nome) {
		this.nome = nome;
	}

	public String getNomeObjeto() {
		return nomeObjeto;
	}

	public void setNomeObjeto(String nomeObjeto) {
		this.nomeObjeto = nomeObjeto;
	}

	public String getNomeTabela() {
		return nomeTabela;
	}

	public void setNomeTabela(String nomeTabela) {
		this.nomeTabela = nomeTabela;
	}

	public String getTipoObjeto() {
		return tipoObjeto;
	}

	public void setTipoObjeto(String tipoObjeto) {
		this.tipoObjeto = tipoObjeto;
	}

	public String getExecutar() {
		return executar;
	}

	public void setExecutar(String executar) {
		this.executar = executar;
	}

	public String getScript() {
		return script;
	}

	public void setScript(String script) {
		this.script = script;
	}

	public String getWge() {
		return wge;
	}

	public void setWge(String wge) {
		this.wge = wge;
	}

	public BigDecimal getRequer() {
		return requer;
	}

	public void setRequer(BigDecimal requer) {
		this.requer = requer;
	}

	public BigDecimal getOcorrencia() {
		return ocorrencia;
	}

	public void setOcorrencia(BigDecimal ocorrencia) {
		this.ocorrencia = ocorrencia;
	}

	public int getNumScript() {
		return numScript;
	}

	public void setNumScript(int numScript) {
		this.numScript = numScript;
	}
}
