/*
 * Holds one history entry for a driver, with code, name, address, date text and rating, each
 * mapped from its JSON key by Gson.
 */
package br.com.draroren.ziptaxi.ent;

import com.google.gson.annotations.SerializedName;

public class TaxistaHistorico {
	
	/**
	 * This key is "cod_taxista", while Taxista reads "codTaxista", so the two classes cannot share
	 * one JSON shape for this field.
	 */
	@SerializedName("cod_taxista")
	private int codTaxista;
    @SerializedName("nomeTaxista")
    private String nomeTaxista;
    @SerializedName("endereco")
    private String enderecoTaxista;
    @SerializedName("data")
    private String data;
	@SerializedName("avaliacao")
    private int avaliacao;
	
	/**
	 * There is no no-argument constructor, so every entry created in code must supply all five
	 * values.
	 */
	public TaxistaHistorico(int codTaxista_, String nomeTaxista_, String enderecoTaxista_, String data_, int avaliacao_) {
        codTaxista      = codTaxista_;
        nomeTaxista     = nomeTaxista_;
        enderecoTaxista = enderecoTaxista_;
        data            = data_;
        avaliacao       = avaliacao_;
	}

	public int getCodTaxista() {
		return codTaxista;
	}

	public void setCodTaxista(int codTaxista) {
		this.codTaxista = codTaxista;
	}

	public String getNomeTaxista() {
		return nomeTaxista;
	}

	public void setNomeTaxista(String nomeTaxista) {
		this.nomeTaxista = nomeTaxista;
	}

	public String getEnderecoTaxista() {
		return enderecoTaxista;
	}

	public void setEnderecoTaxista(String enderecoTaxista) {
		this.enderecoTaxista = enderecoTaxista;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}

	public int getAvaliacao() {
		return avaliacao;
	}

	public void setAvaliacao(int avaliacao) {
		this.avaliacao = avaliacao;
	}

	/**
	 * Prints every field with its label, and a null field shows as "null".
	 */
	@Override
	public String toString() {
		return "TaxistaHistorico [codTaxista=" + codTaxista + ", nomeTaxista="
				+ nomeTaxista + ", enderecoTaxista=" + enderecoTaxista
				+ ", data=" + data + ", avaliacao=" + avaliacao + "]";
	}	
}
