/*
 * A mutable bean with no logic, whose one shared instance is read by later screens for the values
 * earlier screens set. A fresh instance has ints at 0, coordinates at 0.0 and every flag false, so
 * it reads as an express request with id 0.
 */
package br.com.draroren.ziptaxi.ent;

/**
 * The client's current ride request, shared through CustomAplication. Type 0 is express and 1
 * direct; the id is the direct request's code or the express code. Address and driver stay null
 * until a screen sets them.
 */
public class Solicitacao {

	/**
	 * The tests send this id as cod_solicitacao when a driver other than the one asked takes the
	 * request.
	 */
	private int id;
	private int codCliente;
	private int tipoSolicitacao;
	/**
	 * Pickup coordinates; Roterizacao uses them as the single destination of its distance query.
	 */
	private double origemLat;
	private double origemLng;
	private Endereco endereco;
	/**
	 * ChamadaAceitaTest reads getTaxista().getCodTaxista() to act as this driver, so the field
	 * must be set before those helpers run.
	 */
	private Taxista taxista;

	/**
	 * The payment and need flags are independent of one another, so several payment forms can be
	 * true at the same time.
	 */
	private boolean dinheiro;
	private boolean debito;
	private boolean credito;
	private boolean cadeirante;
	private boolean animal_estimacao;
	private boolean idioma_ingles;
	private boolean idioma_espanhol;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getCodCliente() {
		return codCliente;
	}

	public void setCodCliente(int codCliente) {
		this.codCliente = codCliente;
	}

	public int getTipoSolicitacao() {
		return tipoSolicitacao;
	}

	public void setTipoSolicitacao(int tipoSolicitacao) {
		this.tipoSolicitacao = tipoSolicitacao;
	}

	public double getOrigemLat() {
		return origemLat;
	}

	public void setOrigemLat(double origemLat) {
		this.origemLat = origemLat;
	}

	public double getOrigemLng() {
		return origemLng;
	}

	public void setOrigemLng(double origemLng) {
		this.origemLng = origemLng;
	}

	public Endereco getEndereco() {
		return endereco;
	}

	public void setEndereco(Endereco endereco) {
		this.endereco = endereco;
	}

	public Taxista getTaxista() {
		return taxista;
	}

	public void setTaxista(Taxista taxista) {
		this.taxista = taxista;
	}

	public boolean getDinheiro() {
		return dinheiro;
	}

	public void setDinheiro(boolean dinheiro) {
		this.dinheiro = dinheiro;
	}

	public boolean getDebito() {
		return debito;
	}

	public void setDebito(boolean debito) {
		this.debito = debito;
	}

	public boolean getCredito() {
		return credito;
	}

	public void setCredito(boolean credito) {
		this.credito = credito;
	}

	public boolean getCadeirante() {
		return cadeirante;
	}

	public void setCadeirante(boolean cadeirante) {
		this.cadeirante = cadeirante;
	}

	public boolean getAnimal_estimacao() {
		return animal_estimacao;
	}

	public void setAnimal_estimacao(boolean animal_estimacao) {
		this.animal_estimacao = animal_estimacao;
	}

	public boolean getIdioma_ingles() {
		return idioma_ingles;
	}

	public void setIdioma_ingles(boolean idioma_ingles) {
		this.idioma_ingles = idioma_ingles;
	}

	public boolean getIdioma_espanhol() {
		return idioma_espanhol;
	}

	public void setIdioma_espanhol(boolean idioma_espanhol) {
		this.idioma_espanhol = idioma_espanhol;
	}
}
