package br.com.meldaria.skw.environment.pkgextension;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * Licença de um recurso de uma extensão: o módulo e os opcionais.
 */
public class LicenseResource {

	private String id;
	private BigDecimal module;
	private List<BigDecimal> optionals = new ArrayList<BigDecimal>();

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public BigDecimal getModule() {
		return module;
	}

	public void setModule(BigDecimal module) {
		this.module = module;
	}

	public List<BigDecimal> getOptionals() {
		return optionals;
	}
}
