/*
 * Holds the address strings of a pickup, each read and written on its own. Nothing keeps
 * enderecoOrigem in step with the separate parts.
 */
package br.com.draroren.ziptaxi.ent;

/**
 * Pickup address of a request. Number and reference start as "", since Principal shows them
 * again for a request that SplashScreen restored with neither; street and neighbourhood stay
 * null until a geocoding result gives them.
 */
public class Endereco {

	private String logradouro;
	/**
	 * Because number and reference start as "", their getters return null only if a caller
	 * explicitly sets null.
	 */
	private String numero = "";
	private String referencia = "";
	/**
	 * Like logradouro, this is null until set; CharFilter.replaceSpecial passes a null part back
	 * unchanged.
	 */
	private String bairro;
	private String enderecoOrigem;

	public String getLogradouro() {
		return logradouro;
	}

	public void setLogradouro(String logradouro) {
		this.logradouro = logradouro;
	}

	public String getNumero() {
		return numero;
	}

	public void setNumero(String numero) {
		this.numero = numero;
	}

	public String getReferencia() {
		return referencia;
	}

	public void setReferencia(String referencia) {
		this.referencia = referencia;
	}

	public String getBairro() {
		return bairro;
	}

	public void setBairro(String bairro) {
		this.bairro = bairro;
	}

	/**
	 * The whole origin address as the server stored it, for a request restored at launch.
	 */
	public String getenderecoOrigem() {
		return enderecoOrigem;
	}

	public void setenderecoOrigem(String enderecoOrigem) {
		this.enderecoOrigem = enderecoOrigem;
	}
}
