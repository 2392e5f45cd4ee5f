/*
 * Holds one taxi driver record as Gson fills it from JSON: an identifier, position, vehicle data,
 * rating numbers, estimated time and distance, a photo, and eight option strings. The Java field
 * names do not always match the JSON keys, so the SerializedName annotations decide the mapping.
 * The getters for the option strings turn null into "0", so callers get a value even when the JSON
 * lacked the key or the short constructor was used. compareTo parses the estimated distance text
 * so that a list of drivers sorts nearest first.
 */
package br.com.draroren.ziptaxi.ent;

import android.graphics.Bitmap;

import com.google.gson.annotations.SerializedName;

public class Taxista implements Comparable<Taxista> {
    	
      @SerializedName("codTaxista")
      private int codTaxista;
      
      @SerializedName("placa") 
	  private String placa;
      
      @SerializedName("lat") 
      private double lat;
      
      @SerializedName("celular")
      private String celular;
      
      /**
       * The field name differs from its JSON key, so the field can be renamed only if the
       * annotation keeps "nomeTaxista"; the same holds for modelo ("veiculo") and avaliacoes
       * ("totalAvaliadas").
       */
      @SerializedName("nomeTaxista")
      private String nomeTaxi;
      
      @SerializedName("lng")
      private double lng;
      
      @SerializedName("veiculo")
      private String modelo;
      
      @SerializedName("ano")
      private String ano;
      
      
      @SerializedName("avaliacao")
      private int avaliacao;

      
      @SerializedName("mediaAceitas")
      private int mediaAceitas;
      
      @SerializedName("totalAvaliadas")
      private int avaliacoes;
      
      /**
       * Kept as display text rather than a number; compareTo parses the distance string below each
       * time it compares two drivers.
       */
      @SerializedName("tempoEstimado")
      private String tempoEstimado;
      
      @SerializedName("distanciaEstimada")
	  private String distanciaEstimada;
      
      @SerializedName("foto")
	  private Bitmap foto;
      
      @SerializedName("cartao_debito")
      private String cartao_debito;

      @SerializedName("cartao_credito")
      private String cartao_credito;

      @SerializedName("cadeirante")
      private String cadeirante;

      @SerializedName("animais")
      private String animais;

      @SerializedName("ingles")
      private String ingles;
      
      @SerializedName("espanhol")
      private String espanhol;
      
      @SerializedName("tv")
      private String tv;
      
      @SerializedName("favorito")
      private String favorito;

      /**
       * Gson can build instances through this constructor, and any key missing from the JSON
       * leaves its field at 0, 0.0 or null.
       */
      public Taxista() {}
      
	  /**
	   * Sets only the core fields. foto and all eight option strings stay null, so getFoto returns
	   * null and each option getter reports "0".
	   */
	  public Taxista(int codTaxista, String placa, double lat, String celular,
			  	     String nomeTaxi, double lng, String modelo, String ano, int avaliacao, 
			  	     int mediaAceitas, int avaliacoes, String tempoEstimado, String distanciaEstimada) {

			this.codTaxista     = codTaxista;
			this.placa          = placa;
			this.lat            = lat;
			this.celular        = celular;
			this.nomeTaxi       = nomeTaxi;
			this.lng            = lng;
			this.modelo         = modelo;
			this.ano            = ano;
			this.avaliacao      = avaliacao;
			this.mediaAceitas   = mediaAceitas;
			this.avaliacoes     = avaliacoes;
			this.tempoEstimado  = tempoEstimado;
			this.distanciaEstimada = distanciaEstimada;
	  }
	  
		@Override
		public String toString() {
			// Gives the code, name, plate and year separated by single spaces, and a null field
			// prints as "null".
			return String.format("%s %s %s %s", codTaxista, nomeTaxi, placa, ano);
		}
	
		public int getCodTaxista() {
			return codTaxista;
		}
	
		public void setCodTaxista(int codTaxista) {
			this.codTaxista = codTaxista;
		}
	
		public String getPlaca() {
			return placa;
		}
	
		public void setPlaca(String placa) {
			this.placa = placa;
		}
	
		public double getLat() {
			return lat;
		}
	
		public void setLat(double lat) {
			this.lat = lat;
		}
	
		public String getCelular() {
			return celular;
		}
	
		public void setCelular(String celular) {
			this.celular = celular;
		}
	
		public String getNomeTaxi() {
			return nomeTaxi;
		}
	
		public void setNomeTaxi(String nomeTaxi) {
			this.nomeTaxi = nomeTaxi;
		}
	
		public double getLng() {
			return lng;
		}
	
		public void setLng(double lng) {
			this.lng = lng;
		}
	
		public String getModelo() {
			return modelo;
		}
	
		public void setModelo(String modelo) {
			this.modelo = modelo;
		}
	
		public String getAno() {
			return ano;
		}
	
		public void setAno(String ano) {
			this.ano = ano;
		}
	
		public int getAvaliacao() {
			return avaliacao;
		}
	
		public void setAvaliacao(int avaliacao) {
			this.avaliacao = avaliacao;
		}
	
	
		public int getMediaAceitas() {
			return mediaAceitas;
		}

		public void setMediaAceitas(int mediaAceitas) {
			this.mediaAceitas = mediaAceitas;
		}

		public int getAvaliacoes() {
			return avaliacoes;
		}

		public void setAvaliacoes(int avaliacoes) {
			this.avaliacoes = avaliacoes;
		}
		
		public String gettempoEstimado() {
			return tempoEstimado;
		}

		public void settempoEstimado(String tempoEstimado) {
			this.tempoEstimado = tempoEstimado;
		}

		public String getdistanciaEstimada() {
			return distanciaEstimada;
		}

		public void setdistanciaEstimada(String distanciaEstimada) {
			this.distanciaEstimada = distanciaEstimada;
		}
			
		public Bitmap getFoto() {
			return foto;
		}

		public void setFoto(Bitmap valor) {
			this.foto = valor;
		}
		
		/**
		 * A null value falls back to "0", so callers can compare the result without a null check;
		 * each option getter below follows the same rule.
		 */
		public String getcartao_debito() {
			return cartao_debito == null ? "0" : this.cartao_debito;
		}

		public void setcartao_debito(String valor) {
			this.cartao_debito = valor;
		}

		public String getcartao_credito() {
			return cartao_credito == null ? "0" : this.cartao_credito;
		}

		public void setcartao_credito(String valor) {
			this.cartao_credito = valor;
		}
		
		public String getcadeirante() {
			return cadeirante == null ? "0" : this.cadeirante;
		}

		public void setcadeirante(String valor) {
			this.cadeirante = valor;
		}
		
		public String getanimais() {
			return animais == null ? "0" : this.animais;
		}

		public void setanimais(String valor) {
			this.animais = valor;
		}
		
		public String getingles() {
			return ingles == null ? "0" : this.ingles;
		}

		public void setingles(String valor) {
			this.ingles = valor;
		}

		public String getespanhol() {
			return espanhol == null ? "0" : this.espanhol;
		}

		public void setespanhol(String valor) {
			this.espanhol = valor;
		}
		
		public String gettv() {
			return tv == null ? "0" : this.tv;
		}

		public void settv(String valor) {
			this.tv = valor;
		}
		
		public String getfavorito() {
			return favorito == null ? "0" : this.favorito;
		}

		public void setfavorito(String valor) {
			this.favorito = valor;
		}
		
		/**
		 * Sorts by estimated distance, ascending: a negative result means this driver is nearer.
		 * Both distance strings must be non-null and hold a number, optionally followed by "km" or
		 * "m"; otherwise the call throws, NullPointerException or NumberFormatException.
		 */
		@Override
	    public int compareTo(Taxista outraTaxista) {
			boolean Kilometro;
			String distanciaOriginal,distanciaP1;
	        
			// A kilometre value is scaled to metres, so the two distances are compared in one
			// unit.
			Kilometro        = outraTaxista.getdistanciaEstimada().contains("km");
			// "km" is removed before "m", so "2.5km" becomes "2.5" and not "2.5k", and "350m"
			// becomes "350".
			distanciaP1      = outraTaxista.getdistanciaEstimada().replace("km","").replace("m","");
			// For example, "2.5km" gives 2500 and "350m" gives 350.
			float d_P1       = (Kilometro) ? (Float.parseFloat(distanciaP1)) * 1000 : (Float.parseFloat(distanciaP1));

			Kilometro        = this.getdistanciaEstimada().contains("km");
			distanciaOriginal = this.getdistanciaEstimada().replace("km","").replace("m","");
			float d_P2       = (Kilometro)   ? (Float.parseFloat(distanciaOriginal)) * 1000 : (Float.parseFloat(distanciaOriginal));
	        
	        // Uses exact float equality for 0. With this at 350 and the other at 2500, d_P1 > d_P2
	        // gives -1, so this driver sorts first.
	        return  (d_P2 == d_P1) ? 0 : (d_P1 > d_P2) ? -1 : 1;
	    }

		
	  }
