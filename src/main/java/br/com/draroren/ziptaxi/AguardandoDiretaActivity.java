/*
 * Waits for a chosen taxi driver to answer a direct call. One Handler polls the server every
 * TempoVerificacaoChamada milliseconds with the request details, while a second Handler advances a
 * progress bar once a second. The poll reply picks the next screen: accepted, redirected to a
 * surprise express ride, or refused by the driver; a reply of 2 only stores a code to send on
 * later polls. A full bar, the cancel button and Back all go through CancelarChamadaDireta, which
 * sets cancelou and drops both Handlers so that late replies and ticks do nothing. Request state
 * is shared through CustomAplication's Solicitacao.
 */
package br.com.draroren.ziptaxi;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;

import br.com.draroren.ziptaxi.ent.Endereco;
import br.com.draroren.ziptaxi.ent.Solicitacao;
import br.com.draroren.ziptaxi.ent.Taxista;
import br.com.draroren.ziptaxi.ent.cls_retorno;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class AguardandoDiretaActivity extends Activity 
{
	private ImageView imageViewPessoaDireta = null;
	private ProgressBar progress;
	/**
	 * Counts progress ticks, one per second, and is compared against the bar's max.
	 */
	private int mProgressStatus = 0;
	/**
	 * Zero until a poll reply with cod_retorno 2 sets it; only after that is it sent with later
	 * polls.
	 */
	private int cod_expressa=0;
	/**
	 * Set before the cancel request and never cleared, so replies that arrive after a cancel are
	 * ignored.
	 */
	private boolean cancelou=false;
	/**
	 * Poll interval in milliseconds, used for the first poll and for every reschedule.
	 */
	private int TempoVerificacaoChamada =4000;
	/**
	 * Set to null by removerHandlersCallbacks; every reschedule checks for null, which is how
	 * polling stops.
	 */
	Handler handlerAguardandoRespostaChamadaDireta = null;
	private Button bt_CancelarChamada;
	
	/**
	 * Removes queued runs of both runnables and nulls both Handlers. The nulling matters because
	 * the runnables and the reply callbacks test these fields before doing or queuing anything.
	 */
	private void  removerHandlersCallbacks()
	{
		if(handlerAguardandoRespostaChamadaDireta!=null)
		{
			handlerAguardandoRespostaChamadaDireta.removeCallbacks(R_AguardandoRespostaChamadaDireta);
			handlerAguardandoRespostaChamadaDireta = null;
		}
		if(handlerBarraDeProgresso!=null)
		{
			handlerBarraDeProgresso.removeCallbacks(R_BarraDeProgresso);
			handlerBarraDeProgresso = null;
		}
	}
	
	@Override
	protected void onDestroy() 
	{
		// Without this, a queued poll or tick could still run after the Activity is destroyed.
		removerHandlersCallbacks();
		super.onDestroy();
	}
	
	private Runnable R_AguardandoRespostaChamadaDireta =new Runnable() 
	{
		@Override
		public void run() 
		{
			// A null Handler means polling was stopped; otherwise removeCallbacks clears any
			// duplicate queued run, so at most one poll is pending.
			if(handlerAguardandoRespostaChamadaDireta!=null)
			{
				handlerAguardandoRespostaChamadaDireta.removeCallbacks(R_AguardandoRespostaChamadaDireta);
				VerificaChamadaDireta();
			}			
		}
	};
	Handler handlerBarraDeProgresso = null;
 
	private Runnable R_BarraDeProgresso=new Runnable() 
	{
		
		@Override
		public void run() 
		{
			// Same guard as the poll runnable: a null Handler means ticking has stopped.
			if(handlerBarraDeProgresso!=null)
			{
				handlerBarraDeProgresso.removeCallbacks(R_BarraDeProgresso);
				AtualizaBarraDeProgresso();
			}
			
		}
	};
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.frm_aguardando_direta);

		imageViewPessoaDireta = (ImageView)findViewById(R.id.imageView_pessoa_aguardando_direta);
		// Reuses a bitmap already stored on the Taxista; otherwise it downloads server +
		// "FotosTaxistas/" + code + ".jpg", so code 15 gives FotosTaxistas/15.jpg.
		if(CustomAplication.getSolicitacao().getTaxista().getFoto()!=null)
		{
			imageViewPessoaDireta.setImageBitmap(CustomAplication.getSolicitacao().getTaxista().getFoto());
		}
		else
		{
			CarregaImagemApartirURL(CustomAplication.getStrServidor()+"FotosTaxistas/"+CustomAplication.getSolicitacao().getTaxista().getCodTaxista()+".jpg");
		}
		progress = (ProgressBar)findViewById(R.id.progressBar1_aguardando_direta);
		bt_CancelarChamada = (Button)findViewById(R.id.bt_cancelar_chamada_aguardando_direta);
		bt_CancelarChamada.setOnClickListener(new View.OnClickListener() 
		{
			
			@Override
			public void onClick(View v) 
			{
				CancelarChamadaDireta(false);
				
			}
		});
		// The first poll runs after 4000 ms and the first tick after 1000 ms; each later run is
		// queued only by the run before it.
		handlerAguardandoRespostaChamadaDireta = new Handler();
		handlerAguardandoRespostaChamadaDireta.postDelayed(R_AguardandoRespostaChamadaDireta, TempoVerificacaoChamada);
		handlerBarraDeProgresso = new Handler();
		handlerBarraDeProgresso.postDelayed(R_BarraDeProgresso, 1000);
		
	}
	/**
	 * Downloads the photo asynchronously, then shows it and stores it on the Solicitacao's
	 * Taxista, so later screens and a return here skip the download. Exceptions in the callback
	 * are swallowed.
	 */
	public void CarregaImagemApartirURL(String fileUrl) 
	{
		
		new DownloadImagem(AguardandoDiretaActivity.this, fileUrl,new AsyncTaskCompleteListenerDownloadImage() 
		{
			
			@Override
			public void onTaskComplete_DownloadImagem(Bitmap objbmp) 
			{
				try
				{
					imageViewPessoaDireta.setImageBitmap(objbmp);
					Solicitacao  objSOL = CustomAplication.getSolicitacao();
					Taxista t = CustomAplication.getSolicitacao().getTaxista();
					t.setFoto(objbmp);
					objSOL.setTaxista(t);
					CustomAplication.setSolicitacao(objSOL);
				}
				catch (Exception e) 
				{
					e.getMessage().toString();
				}
				
			}
		}).execute();
	}
	/**
	 * Each call adds 1 to the count. With a bar max of 60, the 60th tick, about a minute after the
	 * start, triggers the timed-out cancel.
	 */
	public void AtualizaBarraDeProgresso()
	{
		if(!cancelou)
		{
			mProgressStatus++;
			progress.setProgress(mProgressStatus);
			// Time is up: cancel the direct call
			if (mProgressStatus >=  progress.getMax())
			{
				// Nulling first keeps the check below from queuing another tick after the cancel.
				handlerBarraDeProgresso = null;
				CancelarChamadaDireta(true);
			}
			 if(handlerBarraDeProgresso!=null)
			 {
				 handlerBarraDeProgresso.postDelayed(R_BarraDeProgresso, 1000);
			 }
		}
	}
	/**
	 * Sends one poll with the request details. Only the reply callback queues the next poll, so
	 * polls never overlap.
	 */
	private void VerificaChamadaDireta()
	{
		if(!cancelou)
		{
			Solicitacao objsol = CustomAplication.getSolicitacao();
			Endereco e = objsol.getEndereco();
			String  address="";
			// Without a street name, the stored origin text is sent. Otherwise street, number and
			// district are joined, so Rua A, 10, Centro gives "Rua A,10,Centro".
			if(e.getLogradouro()==null)
			{
				address = e.getenderecoOrigem().toString();
			}
			else
			{
				address = String.format("%s,%s,%s",CharFilter.replaceSpecial(e.getLogradouro().replaceAll(" ", " ")),e.getNumero(),e.getBairro());
			}
			
			List<NameValuePair> parametros = new ArrayList<NameValuePair>();
			// Added only after a code-2 reply has set the field.
			if(cod_expressa!=0)
				parametros.add(new BasicNameValuePair("cod_expressa",String.valueOf(cod_expressa)));
			parametros.add(new BasicNameValuePair("cod_solicitacao",String.valueOf(CustomAplication.getSolicitacao().getId())));
			parametros.add(new BasicNameValuePair("cod_cliente",String.valueOf(CustomAplication.getSolicitacao().getCodCliente())));
			parametros.add(new BasicNameValuePair("cod_taxista",String.valueOf(CustomAplication.getSolicitacao().getTaxista().getCodTaxista())));
			parametros.add(new BasicNameValuePair("enderecoOrigem",address));
			parametros.add(new BasicNameValuePair("referencia",e.getReferencia()));
			parametros.add(new BasicNameValuePair("origemLongitude",String.valueOf(CustomAplication.getSolicitacao().getOrigemLng())));
			parametros.add(new BasicNameValuePair("origemLatitude",String.valueOf(CustomAplication.getSolicitacao().getOrigemLat())));
			// Each option flag is sent as "1" or "0".
			parametros.add(new BasicNameValuePair("debito",objsol.getDebito()==true?"1":"0"));
			parametros.add(new BasicNameValuePair("credito",objsol.getCredito()==true?"1":"0"));
			parametros.add(new BasicNameValuePair("cadeirante",objsol.getCadeirante()==true?"1":"0"));
			parametros.add(new BasicNameValuePair("animal_estimacao",objsol.getAnimal_estimacao()==true?"1":"0"));
			parametros.add(new BasicNameValuePair("idioma_ingles",objsol.getIdioma_ingles()==true?"1":"0"));
			parametros.add(new BasicNameValuePair("idioma_espanhol",objsol.getIdioma_espanhol()==true?"1":"0"));
			
			AsyncHttpRequests_V3 req_http = new AsyncHttpRequests_V3(AguardandoDiretaActivity.this, CustomAplication.getStrServidor()+getString(R.string.resposta_taxista),new AsyncTaskCompleteListener() 
			{
				
				@Override
				public void onTaskComplete_async(cls_retorno objretorno)
				{
					// An empty error message means the HTTP call succeeded, and its body is parsed
					// as JSON that must contain cod_retorno.
					if(objretorno.getMens_Erro().equalsIgnoreCase(""))
					{
						JsonParser parser = new JsonParser();
						JsonObject object  = parser.parse(objretorno.getStrJson()).getAsJsonObject();
						int codRetorno = object.get("cod_retorno").getAsInt();
						switch (codRetorno) 
						{
							// Accepted. The handlers are removed first, so the reschedule check
							// after the switch finds null and polling stops.
							case 1:
							{
								if(!cancelou)
								{
									removerHandlersCallbacks();
									Intent i = new Intent(AguardandoDiretaActivity.this,ChamadaAceitaActivity.class);
									startActivity(i);
									AguardandoDiretaActivity.this.finish();
								}
								break;
							}
							// Not a final answer: the code is kept and polling continues, sending
							// it with the next call.
							case 2:
							{
								cod_expressa  = object.get("cod_expressa").getAsInt();
								break;
							}
							// The express code, held in a local variable and not in the field,
							// becomes the Solicitacao id. Gson reads the Taxista from the same
							// JSON object before the surprise screen opens.
							case 3:
							{
								if(!cancelou)
								{
									removerHandlersCallbacks();
									int cod_expressa =  object.get("cod_expressa").getAsInt();
									object.get("cod_solicitacao_surpresa_aceita").getAsInt();
									Solicitacao objSOL=CustomAplication.getSolicitacao();
									objSOL.setId(cod_expressa);
									CustomAplication.setSolicitacao(objSOL);
									Gson gson = new Gson();
									Taxista t = gson.fromJson(object, Taxista.class);
									CustomAplication.getSolicitacao().setTaxista(t);
									Intent i = new Intent(AguardandoDiretaActivity.this,ExpressaSurpresaActivity.class);
									startActivity(i);
									AguardandoDiretaActivity.this.finish();
								}
								break;
							}
							
							// Both codes are treated as a refusal by the driver. Polling stops,
							// and the client returns to the driver list after the alert.
							case -4:
							case -5:
							{
								if(!cancelou)
								{
									removerHandlersCallbacks();
									CustomAplication.showDialogAlert(AguardandoDiretaActivity.this, getString(R.string.texto_titulo_ops),getString(R.string.texto_mensagem_cancelamento_taxista), getString(R.string.texto_botao_ok),new DialogInterface.OnClickListener()
									{
										@Override
										public void onClick(DialogInterface dialogInterface, int i) 
										{
											removerHandlersCallbacks();
											Intent in = new Intent(AguardandoDiretaActivity.this,ListaDeTaxistas.class);
											startActivity(in);
											AguardandoDiretaActivity.this.finish();
										}
									});
								}
								break;
							}
						}
						// Code 2 and any code not listed above land here and keep polling while
						// the Handler is set.
						if(handlerAguardandoRespostaChamadaDireta!=null)
						{
							handlerAguardandoRespostaChamadaDireta.postDelayed(R_AguardandoRespostaChamadaDireta,TempoVerificacaoChamada);
						}
					}
					else
					{
						// Transport errors are retried on the same interval.
						if(handlerAguardandoRespostaChamadaDireta!=null)
						{
							handlerAguardandoRespostaChamadaDireta.postDelayed(R_AguardandoRespostaChamadaDireta,TempoVerificacaoChamada);
						}
					}
				}
			});
			req_http.execute(parametros);
		}
	}
	
	/**
	 * terminoutempo is true when the bar ran out and false for the button or Back. It decides
	 * whether a progress dialog is shown and which message follows a success. Handlers are dropped
	 * before the request, so polling stays stopped even if the cancel then fails.
	 */
	private void CancelarChamadaDireta(final Boolean terminoutempo)
	{
		cancelou= true;
		removerHandlersCallbacks();
		
		List<NameValuePair> parametros = new ArrayList<NameValuePair>();
		
		parametros.add(new BasicNameValuePair("cod_solicitacao",String.valueOf(CustomAplication.getSolicitacao().getId())));
		
		// Created in both cases, but shown and dismissed only for a user cancel.
		final ProgressDialog dialogo =new ProgressDialog(this);

		if(!terminoutempo)
		{
			dialogo.setTitle(getString(R.string.texto_cancelando_solicitacao));
			dialogo.setMessage(getString(R.string.texto_aguarde));
			dialogo.show();
		}
		
		AsyncHttpRequests_V3 req_http = new AsyncHttpRequests_V3(AguardandoDiretaActivity.this, CustomAplication.getStrServidor()+getString(R.string.solicitacao_cancelada_cliente),new AsyncTaskCompleteListener()
		{
			@Override
			public void onTaskComplete_async(cls_retorno objretorno)
			{
				if(!terminoutempo)
				{
					dialogo.dismiss();
				}
				if(objretorno.getMens_Erro().equalsIgnoreCase(""))
				{
					JsonParser parser = new JsonParser();
					JsonObject object  = parser.parse(objretorno.getStrJson()).getAsJsonObject();
					int codRetorno = object.get("cod_retorno").getAsInt();
					// Code 1 confirms the cancel; both branches end on the driver list once the
					// alert is closed.
					if(codRetorno==1)
					{
						if(terminoutempo)
						{
							CustomAplication.showDialogAlert(AguardandoDiretaActivity.this, getString(R.string.texto_titulo_ops),getString(R.string.texto_mensagem_cancelamento_taxista), getString(R.string.texto_botao_ok),new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog,int which) 
								{					
									Intent in = new Intent(AguardandoDiretaActivity.this,ListaDeTaxistas.class);
									startActivity(in);
									AguardandoDiretaActivity.this.finish();
								}
							});	
						}
						else
						{
							CustomAplication.showDialogAlert(AguardandoDiretaActivity.this, getString(R.string.texto_corrida_cancelada),getString(R.string.texto_sua_solicitacaco_foi_cancelada_com_sucesso), getString(R.string.texto_botao_ok),new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog,int which) 
								{					
									Intent in = new Intent(AguardandoDiretaActivity.this,ListaDeTaxistas.class);
									startActivity(in);
									AguardandoDiretaActivity.this.finish();
								}
							});	
						}
					}
					else
					{
						// Cancellation not confirmed: retry when the client asks
						naoCancelou(terminoutempo);
					}
				}
				else
				{
					// A transport error too.
					naoCancelou(terminoutempo);
				}
			}
		});
		req_http.execute(parametros);
	}

	/**
	 * Says the cancellation failed; its button sends it again.
	 */
	private void naoCancelou(final Boolean terminoutempo)
	{
		CustomAplication.showDialogAlert(AguardandoDiretaActivity.this, getString(R.string.texto_erro_cancelamento), getString(R.string.texto_nao_foi_possivel_realizar_o_cancelamento_da_sua_solicitacao), getString(R.string.texto_tentar_novamente), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog,int which) 
			{
				CancelarChamadaDireta(terminoutempo);
			}
		});
	}

	/**
	 * super is not called, so Back cannot leave this screen without sending the cancel request.
	 */
	@Override
	public void onBackPressed() 
	{
		CancelarChamadaDireta(false);
	}
}
