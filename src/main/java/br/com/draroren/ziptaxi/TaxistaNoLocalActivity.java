/*
 * Shows the screen used when the driver has arrived and lets the user call the driver by tapping
 * the phone text.
 */
package br.com.draroren.ziptaxi;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

public class TaxistaNoLocalActivity extends Activity{
	private TextView telefone_motorista;
	private TextView mensagem_de_texto;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.frm_taxista_no_local);
		
		telefone_motorista = (TextView) findViewById(R.id.tv_telefone_motorista_taxista_no_local);
		telefone_motorista.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The number is read at tap time from the driver of the shared request, so that
				// request and its driver must already be set.
				final String telefone =CustomAplication.getSolicitacao().getTaxista().getCelular();
				//Verificando se existe telefone cadastrado!  
				if (!telefone.equalsIgnoreCase("")){
					CustomAplication.showDialogAlert(TaxistaNoLocalActivity.this, getString(R.string.texto_ligar), 
													   getString(R.string.texto_deseja_ligar_taxista),
													   getString(R.string.texto_sim), 
													   new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// ACTION_CALL dials at once without showing the dialer and needs the
							// CALL_PHONE permission.
							Intent intent = new Intent(Intent.ACTION_CALL);
		            		intent.setData(Uri.parse("tel:" + telefone));
		            		startActivity(intent);
						}
					}, 
					getString(R.string.texto_nao),null);

						
				}else{
					CustomAplication.showDialogAlert(TaxistaNoLocalActivity.this, getString(R.string.texto_indisponivel), 
													 getString(R.string.texto_nao_existem_telefones_cadastrados), 
													 getString(R.string.texto_botao_ok));
				}
			}
		});
		
		mensagem_de_texto = (TextView) findViewById(R.id.tv_mensagem_taxista_no_local);
		mensagem_de_texto.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
			}
		});
	}
}
