/*
 * Carries a call's outcome as an error message and a JSON body; both start as "" rather than null.
 */
package br.com.draroren.ziptaxi.ent;

public class cls_retorno {
	    
		private String mens_erro ="";
		private String strJson   ="";
		
		public void setMens_Erro(String pMsg_Erro) {
			this.mens_erro = pMsg_Erro;
		}

		public String getMens_Erro() {
			return this.mens_erro;
		}
		
		public void setStrJson(String pStrJson) {
			this.strJson = pStrJson;
		}

		public String getStrJson() {
			return this.strJson;
		}

	
}
