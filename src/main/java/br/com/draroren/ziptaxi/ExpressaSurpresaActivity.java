/*
 * Shows the taxista attached to the shared Solicitacao (photo, name, model) and gives the user a
 * progress-bar countdown, one tick per second, in which to accept. Accepting sets the request type
 * and opens ChamadaAceitaActivity. Pressing the cancel button, or the bar reaching its max, sends
 * the server a cancellation carrying the request id. On success both cancel paths end on
 * ListaDeTaxistas, the manual one after a confirmation dialog; on failure an error dialog appears
 * and the countdown stays stopped.
 */
package br.com.draroren.ziptaxi;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import br.com.draroren.ziptaxi.ent.Solicitacao;
import br.com.draroren.ziptaxi.ent.Taxista;
import br.com.draroren.ziptaxi.ent.cls_retorno;
import br.com.draroren.ziptaxi.util.Util;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class ExpressaSurpresaActivity extends FragmentActivity {
	
	private ImageView img_taxista;
	private TextView tv_nome_taxista;
	private TextView tv_carro_modelo_ano;
	private RatingBar ratingBar;
	private Button bt_aceitar_sugestao;
	private ImageButton imgbt_cancelar_expressa_surpresa;
	private ProgressBar progress;
	
	/**
	 * Seconds elapsed on the countdown; one is added per tick and compared with the bar's max.
	 */
	private int mProgressStatus = 0;
	Handler handlerBarraDeProgresso = null;
	
	/**
	 * Each tick first removes any other pending post of itself, so at most one one-second chain
	 * runs even if it was posted twice.
	 */
	private Runnable R_BarraDeProgresso = new Runnable() {
		public void run() {
			handlerBarraDeProgresso.removeCallbacks(R_BarraDeProgresso);			
			AtualizaBarraDeProgresso();			
		}
	};
	
	@Override
	protected void onDestroy() {
		
		// Nulling the handler also makes a tick that is already running skip its repost, so
		// nothing fires after the screen is gone.
		if(handlerBarraDeProgresso != null) {
			handlerBarraDeProgresso.removeCallbacks(R_BarraDeProgresso);
			handlerBarraDeProgresso = null;
		}
		
		super.onDestroy();
	}
	
	public void CarregaImagemApartirURL(String fileUrl)
	{
		new DownloadImagem(this, fileUrl, new AsyncTaskCompleteListenerDownloadImage() {
			
			@Override
			public void onTaskComplete_DownloadImagem(Bitmap objretorno) {
				
				  try {
					  // objretorno is null when the download failed, which just leaves the view
					  // without an image; exceptions here are swallowed.
					  img_taxista.setImageBitmap(objretorno);
			    	 } catch(Exception e) {}
				
			}
		}).execute();						    		
	}
	
	public void AtualizaBarraDeProgresso() {
		mProgressStatus++;			
		
		progress.setProgress(mProgressStatus);
		
		// Timeout: with a max of 60, the 60th tick, about 60 seconds after onCreate, nulls the
		// handler so the repost below is skipped, then cancels without a message.
		if(mProgressStatus >= progress.getMax()) {
			handlerBarraDeProgresso = null;
			CancelarChamadaExpressaSurpresa(false);
		}
		
		if(handlerBarraDeProgresso != null) handlerBarraDeProgresso.postDelayed(R_BarraDeProgresso, 1000);
	}
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.frm_expressa_surpresa);
		
		img_taxista = (ImageView) findViewById(R.id.img_taxista_expressa_surpresa);
		tv_nome_taxista = (TextView) findViewById(R.id.tv_nome_taxista_expressa_surpresa);
		tv_carro_modelo_ano = (TextView) findViewById(R.id.tv_carro_modelo_ano_expressa_surpresa);
		ratingBar = (RatingBar) findViewById(R.id.ratingBar_expressa_surpresa);
		bt_aceitar_sugestao = (Button) findViewById(R.id.bt_aceitar_sugestao_expressa_surpresa);
		
		bt_aceitar_sugestao.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The countdown is not stopped here; onDestroy removes it after finish.
				CustomAplication.getSolicitacao().setTipoSolicitacao(0);
				ExpressaSurpresaActivity.this.startActivity(new Intent(ExpressaSurpresaActivity.this, ChamadaAceitaActivity.class));
				ExpressaSurpresaActivity.this.finish();
			}
		});
		
		imgbt_cancelar_expressa_surpresa = (ImageButton) findViewById(R.id.imgbt_cancelar_expressa_surpresa);
		imgbt_cancelar_expressa_surpresa.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				CancelarChamadaExpressaSurpresa(true);
			}
		});
		
		progress = (ProgressBar) findViewById(R.id.progressBar1_aguardando_expressa_surpresa);
		
		// Needs the Solicitacao's Taxista to be set already; a null taxista, name or model makes
		// onCreate throw.
		MostrarInfoTaxista();
		
		// The first tick is posted after one second, so the bar starts at 0 and shows 1 after the
		// first update.
		handlerBarraDeProgresso = new Handler();
		handlerBarraDeProgresso.postDelayed(R_BarraDeProgresso, 1000);
		
		Util.TocarSom(this);
	}
	
	private void MostrarInfoTaxista()
	{
		Solicitacao ObjSol = CustomAplication.getSolicitacao();
		Taxista ObjTaxista = ObjSol.getTaxista();
		
		// The photo path comes from the taxista code; for example, code 12 gives the base address
		// plus FotosTaxistas/12.jpg.
		CarregaImagemApartirURL(CustomAplication.getStrServidor() + "FotosTaxistas/" + ObjTaxista.getCodTaxista() + ".jpg");
		
		tv_nome_taxista.setText(ObjTaxista.getNomeTaxi().toString());
		tv_carro_modelo_ano.setText(ObjTaxista.getModelo().toString());
		// The rating is always shown as 3 rather than taken from the taxista.
		ratingBar.setRating(3f);
	}
	
	private void CancelarChamadaExpressaSurpresa(final boolean mostra_mensagem) {
		
		// Stops the countdown before the request, so no further tick can start a second
		// cancellation; it is not restarted if cancelling fails.
		if(handlerBarraDeProgresso != null)	handlerBarraDeProgresso.removeCallbacks(R_BarraDeProgresso);
		
		List<NameValuePair> parametros = new ArrayList<NameValuePair>();
		parametros.add(new BasicNameValuePair("cod_expressa", String.valueOf(CustomAplication.getSolicitacao().getId())));
		// The shared Solicitacao's id says what to cancel, and status 32 is sent unchanged for
		// both timeout and manual cancel.
		parametros.add(new BasicNameValuePair("cod_status", "32"));
				
		new AsyncHttpRequests_V3(ExpressaSurpresaActivity.this, CustomAplication.getStrServidor() + getString(R.string.cancelar_solicitacao_expressa), new AsyncTaskCompleteListener() {
			
			@Override
			public void onTaskComplete_async(cls_retorno objretorno) {
				if(objretorno.getMens_Erro().equalsIgnoreCase("")) {
					
					JsonParser parser = new JsonParser();
					JsonObject retornoJson = parser.parse(objretorno.getStrJson()).getAsJsonObject();
					
					// This endpoint's reply uses the key codRetorno, and only the value 1 counts
					// as cancelled.
					int codRetorno = retornoJson.get("codRetorno").getAsInt();
						
					if(codRetorno != 1) {
						CustomAplication.showDialogAlert(ExpressaSurpresaActivity.this, ExpressaSurpresaActivity.this.getString(R.string.texto_erro_cancelamento),ExpressaSurpresaActivity.this.getString(R.string.texto_nao_foi_possivel_realizar_o_cancelamento_da_sua_solicitacao),ExpressaSurpresaActivity.this.getString(R.string.texto_botao_ok), 
								new DialogInterface.OnClickListener() {
									
									@Override
									public void onClick(DialogInterface dialog, int which) {
									}
								});
					}
					
					else
					{
						// A manual cancel waits for the user to confirm before going to
						// ListaDeTaxistas; a timeout goes there at once.
						if(mostra_mensagem)
						{
							CustomAplication.showDialogAlert(ExpressaSurpresaActivity.this, ExpressaSurpresaActivity.this.getString(R.string.texto_solicitacao_cancelada),ExpressaSurpresaActivity.this.getString(R.string.texto_sua_solicitacaco_foi_cancelada_com_sucesso),ExpressaSurpresaActivity.this.getString(R.string.texto_botao_ok), 
									new DialogInterface.OnClickListener() {
										
										@Override
										public void onClick(DialogInterface dialog, int which) {
											ExpressaSurpresaActivity.this.startActivity(new Intent(ExpressaSurpresaActivity.this, ListaDeTaxistas.class));
											ExpressaSurpresaActivity.this.finish();							
										}
									});
							
						}
						else
						{
							ExpressaSurpresaActivity.this.startActivity(new Intent(ExpressaSurpresaActivity.this, ListaDeTaxistas.class));
							ExpressaSurpresaActivity.this.finish();
						}
					}	
				}
				else
				{
					// Request failed: says so, as a refusal does; the cancel button sends it again
					CustomAplication.showDialogAlert(ExpressaSurpresaActivity.this, ExpressaSurpresaActivity.this.getString(R.string.texto_erro_cancelamento),ExpressaSurpresaActivity.this.getString(R.string.texto_nao_foi_possivel_realizar_o_cancelamento_da_sua_solicitacao),ExpressaSurpresaActivity.this.getString(R.string.texto_botao_ok));
				}
			}
		}).execute(parametros);		
	}	
	
	@Override
	public void onBackPressed() {
	    // Back button is ignored on this screen
	}
}
