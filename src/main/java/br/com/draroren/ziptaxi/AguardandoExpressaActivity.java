/*
 * Keeps the customer on a waiting screen while an express taxi request is created on the server,
 * polled until a driver accepts, or cancelled. onCreate starts a one-second progress tick, then
 * either creates the request through FazChamadaExpressa or, for a request already pending, goes
 * straight to polling with VerificaChamadaExpressa. The new request id is stored in the shared
 * Solicitacao held by CustomAplication, and the polls and the cancel read it from there. The two
 * Handler fields, which removerHandlersCallbacks sets to null, and the cancelou flag are shared
 * state that the runnables and HTTP callbacks check before scheduling more work. The wait ends by
 * opening ChamadaAceitaActivity on acceptance, or by returning to Principal after an error, a user
 * cancel, or the progress bar filling up, which itself sends a cancel.
 */
package br.com.draroren.ziptaxi;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import br.com.draroren.ziptaxi.ent.Endereco;
import br.com.draroren.ziptaxi.ent.Solicitacao;
import br.com.draroren.ziptaxi.ent.cls_retorno;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class AguardandoExpressaActivity extends Activity {
	
	private ProgressBar progress;
	private Button bt_cancelar_chamado;
	/**
	 * Number of one-second ticks so far. The bar's progress is set to it, and when it reaches the
	 * bar's maximum the wait times out.
	 */
	private int mProgressStatus = 0;
	/**
	 * Set to true only in CancelarChamadaExpressa and never reset. Once set, it stops the progress
	 * ticks and the polls, and it blocks the error dialogs that a late response would otherwise
	 * show.
	 */
	private boolean cancelou =false;
	/**
	 * Delay in milliseconds before the first poll of a pending request, and between polls while
	 * the server still reports the request as waiting or the connection fails.
	 */
	private int TempoVerificacaoChamada = 4000;
	
	@Override
	protected void onDestroy() {
		// Drops any queued tick or poll, so neither runnable fires against a destroyed activity.
		removerHandlersCallbacks();
		super.onDestroy();
	}
	
    /**
     * Non-null means the progress ticks are still running. R_BarraDeProgresso and
     * AtualizaBarraDeProgresso test this before doing or scheduling anything.
     */
    Handler handlerBarraDeProgresso = null;
	  
  	private Runnable R_VerifChamadaExpressa = new Runnable() {
          @Override
          public void run() {
              // A null handler means removerHandlersCallbacks has stopped polling, so a run
              // already dequeued does nothing. Removing its own callbacks first drops any other
              // queued copy, so one run leads to at most one poll.
              if(handlerVerifChamadaExpressa != null){
                  handlerVerifChamadaExpressa.removeCallbacks(R_VerifChamadaExpressa);
                  VerificaChamadaExpressa();
              }
          }
      };
      /**
       * Created only when polling starts, either after the request is created or at once for a
       * pending request. Null before that and after any stop.
       */
      Handler handlerVerifChamadaExpressa = null;

	  
	  private Runnable R_BarraDeProgresso = new Runnable() {
          @Override
          public void run() {
              // Same guard as the poll runnable: after a stop the tick is skipped, and removing
              // queued copies keeps one tick per second.
              if(handlerBarraDeProgresso != null){
            	  handlerBarraDeProgresso.removeCallbacks(R_BarraDeProgresso);
                  AtualizaBarraDeProgresso();
              }
          }
      };
	  
	  /**
	   * Advances the bar one step per call and reposts itself 1000 ms later, so the wait lasts
	   * about progress.getMax() seconds. After a cancel it neither advances nor reposts, so the
	   * bar freezes where it is.
	   */
	  public void AtualizaBarraDeProgresso(){
		  if(!cancelou){
			  mProgressStatus++;
			  progress.setProgress(mProgressStatus);
			  // For a bar whose maximum is 100, the 100th tick lands here about 100 s after
			  // onCreate. The handler is nulled first so that the repost below is skipped, and the
			  // request is then cancelled as a timeout.
			  if(mProgressStatus >= progress.getMax()){
				  handlerBarraDeProgresso = null;
				  CancelarChamadaExpressa(true);
			  }
			  if(handlerBarraDeProgresso != null){
				  handlerBarraDeProgresso.postDelayed(R_BarraDeProgresso, 1000);
			  }
		  }
	  }
	  
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.frm_aguardando_expressa);
        progress = (ProgressBar) findViewById(R.id.progressBar1_aguardando_expressa);
        
        // The progress tick starts before the request is sent, so the timeout counts from when the
        // screen opens, not from the server's answer.
        handlerBarraDeProgresso = new Handler();
		handlerBarraDeProgresso.postDelayed(R_BarraDeProgresso, 1000);
        
        bt_cancelar_chamado = (Button)findViewById(R.id.bt_cancelar_chamado_aguardando_expressa);
        
        bt_cancelar_chamado.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				CancelarChamadaExpressa(false);
			}
		});
        /*
         * Solicitação pendente: apenas acompanha a chamada já criada
         */
        if(CustomAplication.flag_sol_pendente){
        	// A pending request already has its id in the shared Solicitacao, so creation is
        	// skipped and the first poll runs after TempoVerificacaoChamada.
        	handlerVerifChamadaExpressa = new Handler();
        	handlerVerifChamadaExpressa.postDelayed(R_VerifChamadaExpressa,TempoVerificacaoChamada);
        }else{
        	// A new request starts polling only after the server returns a positive id. See the
        	// listener in FazChamadaExpressa.
        	FazChamadaExpressa();
        }
    }
    
    private void FazChamadaExpressa(){

    	Solicitacao objsol  =  CustomAplication.getSolicitacao();
		Endereco objend = objsol.getEndereco();
		// The origin is sent as "street, number, district", with the street first passed through
		// CharFilter.replaceSpecial. For number 10 and district Centro, the text ends in ", 10,
		// Centro".
		final String address = String.format("%s, %s, %s", CharFilter.replaceSpecial(objend.getLogradouro().replaceAll(" ", " ")), objend.getNumero(),objend.getBairro());
		final String  url = CustomAplication.getStrServidor() + getString(R.string.solicitacao_expressa_criar);
    	List<NameValuePair> parametros = new ArrayList<NameValuePair>();   
    	parametros.add(new BasicNameValuePair("cod_cliente",String.valueOf(objsol.getCodCliente())));
    	parametros.add(new BasicNameValuePair("enderecoOrigem",address));
    	parametros.add(new BasicNameValuePair("referencia",objend.getReferencia()));
    	parametros.add(new BasicNameValuePair("origemLongitude",String.valueOf(objsol.getOrigemLng())));
    	parametros.add(new BasicNameValuePair("origemLatitude",String.valueOf(objsol.getOrigemLat())));  
    	parametros.add(new BasicNameValuePair("dinheiro",objsol.getDinheiro() ? "1" : "0"));
    	// Paying in cash forces debito and credito to "0". The accessibility, pet and language
    	// flags are sent the same way in both branches.
    	if(!objsol.getDinheiro()){
	    	parametros.add(new BasicNameValuePair("debito",objsol.getDebito() ? "1" : "0"));
	    	parametros.add(new BasicNameValuePair("credito",objsol.getCredito() ? "1" : "0"));
	    	parametros.add(new BasicNameValuePair("cadeirante",objsol.getCadeirante() ? "1" : "0"));
	    	parametros.add(new BasicNameValuePair("animal_estimacao",objsol.getAnimal_estimacao() ? "1" : "0"));	
	    	parametros.add(new BasicNameValuePair("idioma_ingles",objsol.getIdioma_ingles() ? "1" : "0"));
	    	parametros.add(new BasicNameValuePair("idioma_espanhol",objsol.getIdioma_espanhol() ? "1" : "0"));
	    }else{
	    	parametros.add(new BasicNameValuePair("debito","0"));
	    	parametros.add(new BasicNameValuePair("credito","0"));
    		parametros.add(new BasicNameValuePair("cadeirante",objsol.getCadeirante() ? "1" : "0"));
	    	parametros.add(new BasicNameValuePair("animal_estimacao",objsol.getAnimal_estimacao() ? "1" : "0"));		
	    	parametros.add(new BasicNameValuePair("idioma_ingles",objsol.getIdioma_ingles() ? "1" : "0"));
	    	parametros.add(new BasicNameValuePair("idioma_espanhol",objsol.getIdioma_espanhol() ? "1" : "0"));
	    }
	    AsyncHttpRequests_V3 task = new AsyncHttpRequests_V3(this,url, new AsyncTaskCompleteListener() {
			@Override
			public void onTaskComplete_async(cls_retorno objretorno) {
		    	// An empty error message means the call went through. A transport error ends the
		    	// wait as a server error does, unless the request was cancelled meanwhile.
		    	if(objretorno.getMens_Erro().equalsIgnoreCase("")){
		    		JsonParser parser = new JsonParser();
		    		JsonObject obj = parser.parse(objretorno.getStrJson()).getAsJsonObject();
		    		int codRetorno =  obj.get("codRetorno").getAsInt();

		    		// A positive code is the id of the new request. It is written back to the
		    		// shared Solicitacao because the polls and the cancel send it as cod_expressa.
		    		// The first poll follows 2000 ms later.
		    		if(codRetorno > 0){
			    		Solicitacao objSOL  =  CustomAplication.getSolicitacao();
			    		objSOL.setId(codRetorno);
			    		CustomAplication.setSolicitacao(objSOL);

			        	// If the user cancelled while this request was in flight, the poll is
			        	// still scheduled, but VerificaChamadaExpressa returns at once because
			        	// cancelou is set.
			        	handlerVerifChamadaExpressa = new Handler();
			        	handlerVerifChamadaExpressa.postDelayed(R_VerifChamadaExpressa,2000);
		    		}else{
    		    		// 0 and -1 show the server error, -2 the no-nearby-taxis message, each after
    		    		// stopping the polls and the progress bar. Any other negative code does
    		    		// nothing, and the progress bar timeout ends the wait.
    		    		switch (codRetorno) {
						case 0:
							removerHandlersCallbacks();
							CustomAplication.showDialogAlert(AguardandoExpressaActivity.this, AguardandoExpressaActivity.this.getResources().getString(R.string.texto_mensagem), AguardandoExpressaActivity.this.getString(R.string.texto_erro_servidor),AguardandoExpressaActivity.this.getString(R.string.texto_botao_ok),new DialogInterface.OnClickListener() {
					        	@Override
					        	public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
									startActivity(new Intent(AguardandoExpressaActivity.this,Principal.class));
									finish();
					        	}
					     	});
							break;
						case -1:
							removerHandlersCallbacks();
							CustomAplication.showDialogAlert(AguardandoExpressaActivity.this, AguardandoExpressaActivity.this.getResources().getString(R.string.texto_mensagem), AguardandoExpressaActivity.this.getString(R.string.texto_erro_servidor),AguardandoExpressaActivity.this.getString(R.string.texto_botao_ok),new DialogInterface.OnClickListener() {
					        	@Override
					        	public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
									startActivity(new Intent(AguardandoExpressaActivity.this,Principal.class));
									finish();
					        	}
					     	});
							break;
						case -2:
							removerHandlersCallbacks();
							CustomAplication.showDialogAlert(AguardandoExpressaActivity.this, AguardandoExpressaActivity.this.getResources().getString(R.string.texto_mensagem), AguardandoExpressaActivity.this.getString(R.string.texto_erro_taxis_proximos),AguardandoExpressaActivity.this.getString(R.string.texto_botao_ok),new DialogInterface.OnClickListener() {
					        	@Override
					        	public void onClick(DialogInterface dialog, int which) {
									startActivity(new Intent(AguardandoExpressaActivity.this,Principal.class));
									finish();
					        	}
					     	});
							break;
						}
		    		}
		    	}else if(!cancelou){
					removerHandlersCallbacks();
					CustomAplication.showDialogAlert(AguardandoExpressaActivity.this, getString(R.string.texto_falha_na_conexao), getString(R.string.texto_conecte_se_e_tente_novamente), getString(R.string.texto_botao_ok), new DialogInterface.OnClickListener() {
			        	@Override
			        	public void onClick(DialogInterface dialog, int which) {
							startActivity(new Intent(AguardandoExpressaActivity.this,Principal.class));
							finish();
			        	}
			     	});
		    	}
		    }
		});
		task.execute(parametros);    
    }
	
	/**
	 * Sends one poll for the stored request id. The listener then decides whether to poll again,
	 * show an error, or leave the screen. Each new poll is scheduled only from inside this
	 * listener, so at most one poll chain runs. Nothing happens once cancelou is set.
	 */
	private void VerificaChamadaExpressa(){
		if(!cancelou){
	    	String  url = CustomAplication.getStrServidor() + getString(R.string.solicitacao_expressa);
	    	List<NameValuePair> parametros = new ArrayList<NameValuePair>();
	    	Solicitacao objsol  =  CustomAplication.getSolicitacao();
	    	Endereco objend = objsol.getEndereco();
	    	int cod_expressa =  objsol.getId();
	    	parametros.add(new BasicNameValuePair("cod_expressa",String.valueOf(cod_expressa)));    		    	
	    	parametros.add(new BasicNameValuePair("cod_cliente",String.valueOf(objsol.getCodCliente())));
	    	// A pending request was not built on this screen, so its stored full origin text is
	    	// sent in place of the address assembled from street, number and district.
	    	if(CustomAplication.flag_sol_pendente){
	    		String address = String.format("%s", CharFilter.replaceSpecial(objend.getenderecoOrigem()));
	    		parametros.add(new BasicNameValuePair("enderecoOrigem",address));
	    	}else{
	    		String address = String.format("%s, %s, %s", CharFilter.replaceSpecial(objend.getLogradouro().replaceAll(" ", " ")), objend.getNumero(),objend.getBairro());	    		
	    		parametros.add(new BasicNameValuePair("enderecoOrigem",address));
	    	}
	    	parametros.add(new BasicNameValuePair("referencia",objend.getReferencia()));
	    	parametros.add(new BasicNameValuePair("origemLongitude",String.valueOf(objsol.getOrigemLng())));
	    	parametros.add(new BasicNameValuePair("origemLatitude",String.valueOf(objsol.getOrigemLat())));    
	    	parametros.add(new BasicNameValuePair("dinheiro",objsol.getDinheiro() ? "1" : "0"));
	    	// Unlike creation, debito and credito are sent exactly as stored, even when dinheiro
	    	// is set.
	    	parametros.add(new BasicNameValuePair("debito",objsol.getDebito() ? "1" : "0"));
	    	parametros.add(new BasicNameValuePair("credito",objsol.getCredito() ? "1" : "0"));
	    	parametros.add(new BasicNameValuePair("cadeirante",objsol.getCadeirante() ? "1" : "0"));
	    	parametros.add(new BasicNameValuePair("animal_estimacao",objsol.getAnimal_estimacao() ? "1" : "0"));	
	    	parametros.add(new BasicNameValuePair("idioma_ingles",objsol.getIdioma_ingles() ? "1" : "0"));	    
	    	parametros.add(new BasicNameValuePair("idioma_espanhol",objsol.getIdioma_espanhol() ? "1" : "0"));	    
	    	
	    	AsyncHttpRequests_V3 task = new AsyncHttpRequests_V3(this,url, new AsyncTaskCompleteListener() {
				@Override
				public void onTaskComplete_async(cls_retorno objretorno){
					if(objretorno.getMens_Erro().equalsIgnoreCase("")){
			    		JsonParser parser = new JsonParser();
						JsonObject obj = parser.parse(objretorno.getStrJson()).getAsJsonObject();
			    		// Meaning of the codes here: 0 and -1 are a server error, -2 means still
			    		// waiting and another poll follows, -3 and -4 show the no-nearby-taxis
			    		// message, and a positive code means accepted. Any other value schedules
			    		// no further poll, so only the progress timeout ends the wait.
			    		int codRetorno =  obj.get("codRetorno").getAsInt();
			    		/*
			    		 * Falha na solicitação expressa
			    		 */	
			    		if(codRetorno == 0 || codRetorno == -1 ){
			    			if(!cancelou){
								removerHandlersCallbacks();
				    			CustomAplication.showDialogAlert(AguardandoExpressaActivity.this,AguardandoExpressaActivity.this.getResources().getString(R.string.texto_mensagem),AguardandoExpressaActivity.this.getString(R.string.texto_erro_servidor),AguardandoExpressaActivity.this.getString(R.string.texto_botao_ok),new DialogInterface.OnClickListener() {
				    				@Override
				    				public void onClick(DialogInterface dialog, int which) {
				    					dialog.dismiss();
				    					startActivity(new Intent(AguardandoExpressaActivity.this,Principal.class));
				    					finish();
				    				}
				    			});	    			
			    			}		    				
			    		}else if(codRetorno == -2){
			    			// The null check means a -2 that arrives after the timeout or a cancel
			    			// has stopped the handlers schedules nothing.
			    			if(handlerVerifChamadaExpressa != null){
			    				if(!cancelou){
						        	handlerVerifChamadaExpressa.postDelayed(R_VerifChamadaExpressa,TempoVerificacaoChamada);						        
			    				}
			    			}			    			
				    	}else if(codRetorno == -3 || codRetorno == -4){
			    			if(!cancelou){
								removerHandlersCallbacks();
					    		CustomAplication.showDialogAlert(AguardandoExpressaActivity.this,AguardandoExpressaActivity.this.getResources().getString(R.string.texto_mensagem),AguardandoExpressaActivity.this.getString(R.string.texto_erro_taxis_proximos),AguardandoExpressaActivity.this.getString(R.string.texto_botao_ok),new DialogInterface.OnClickListener() {
					    			@Override
					    			public void onClick(DialogInterface dialog, int which) {
					    				/*
					    				 * Parar todas as tarefas assincronas antes de sair.
					    				 */
										removerHandlersCallbacks();
					    				startActivity(new Intent(AguardandoExpressaActivity.this,Principal.class));
					    				finish();
					    			}
					    		});	
			    			}			    			
				    	//chamada aceita
			    		}else if(codRetorno > 0){
			    			// The cancelou check stops an acceptance that arrives after a cancel
			    			// from opening ChamadaAceitaActivity. The cancel's own response then
			    			// decides which screen comes next.
			    			if(!cancelou){
				    			/*
								 * Parar todas as tarefas assincronas antes de sair.
								 */
								removerHandlersCallbacks();
								startActivity(new Intent(AguardandoExpressaActivity.this,ChamadaAceitaActivity.class));
								finish();
			    			}
			    		}
					}else{
						// A failed connection during polling is treated as temporary. The same
						// poll is retried after TempoVerificacaoChamada for as long as the handler
						// exists, and the progress timeout bounds the retries.
						if(handlerVerifChamadaExpressa != null){
						    if(!cancelou){
					        	handlerVerifChamadaExpressa.postDelayed(R_VerifChamadaExpressa,TempoVerificacaoChamada);
						    }
						}
					}
				}
			});
			task.execute(parametros);
		}
	}
	
    /**
     * Removes any queued ticks and polls, and nulls both handlers, which is what the runnables and
     * the reschedule checks test. A second call does nothing, so it can be called from several
     * paths.
     */
    private void removerHandlersCallbacks(){
    	if(handlerVerifChamadaExpressa != null){
    		handlerVerifChamadaExpressa.removeCallbacks(R_VerifChamadaExpressa);
    		handlerVerifChamadaExpressa = null;
    	}
    	if(handlerBarraDeProgresso != null){
			handlerBarraDeProgresso.removeCallbacks(R_BarraDeProgresso);
			handlerBarraDeProgresso = null;
    	}
    }  
	
    /**
     * Called with true by the progress timeout, and with false by the button, the back key and the
     * retries. Setting cancelou and stopping the handlers before the request is sent means poll
     * responses that arrive in the meantime are ignored.
     */
    private void CancelarChamadaExpressa(final Boolean terminoutempo){
    	bt_cancelar_chamado.setEnabled(false);
    	cancelou = true;
    	removerHandlersCallbacks();
    	
    	// The waiting dialog is shown only for a user cancel. A timeout cancels without any
    	// visible dialog, and the listener dismisses only in the same case.
    	final ProgressDialog dialogo = new ProgressDialog(this);
    	if(!terminoutempo){
    		dialogo.setTitle(getString(R.string.texto_cancelando_solicitacao));
    		dialogo.setMessage(getString(R.string.texto_aguarde));
    		dialogo.show();
    	}

    	List<NameValuePair> parametros = new ArrayList<NameValuePair>();   
    	parametros.add(new BasicNameValuePair("cod_expressa",String.valueOf(CustomAplication.getSolicitacao().getId())));    		    	
    	// The status sent depends only on the cause: "30" for a timeout, "32" for a user cancel.
    	parametros.add(new BasicNameValuePair("cod_status",terminoutempo ? "30" : "32"));    		    	

	    AsyncHttpRequests_V3 task = new AsyncHttpRequests_V3(this,CustomAplication.getStrServidor() + getString(R.string.cancelar_solicitacao_expressa), new AsyncTaskCompleteListener() {
			@Override
			public void onTaskComplete_async(cls_retorno objretorno) {
				/*
				 * Se não terminou o tempo fecha a janela de espera
				 */
		    	if(!terminoutempo){
			    	dialogo.dismiss();
		    	}
		    	
		    	if(objretorno.getMens_Erro().equalsIgnoreCase("")){
	    			/*
	    			 * Retornar para principal se retornar valor
	    			 */
		    		JsonParser parser = new JsonParser();
		    		JsonObject obj = parser.parse(objretorno.getStrJson()).getAsJsonObject();
		    		int codRetorno =  obj.get("codRetorno").getAsInt();
					// Any code other than 1 means the server did not cancel. A user cancel retries
					// 2 s later, each time with a new dialog. On timeout, the request is taken as
					// accepted instead.
					if(codRetorno != 1){
		    			/*
		    			 * Necessário cancelar novamente
		    			 */
		    			if(!terminoutempo){
		    				//chama novamente, 2 s depois, sem parar a tela
		    				new Handler().postDelayed(new Runnable() {
		    					@Override
		    					public void run() {
		    						CancelarChamadaExpressa(terminoutempo);
		    					}
		    				}, 2000);
		    			}else{
		    				//abre chamada aceita
		    	    		startActivity(new Intent(AguardandoExpressaActivity.this, ChamadaAceitaActivity.class));
		    				finish();
		    			}
		    		}else{
		    			/*
		    			 * Se já terminou o tempo limite da chamada não mostra a mensagem de cancelado
		    			 */
		    			if(!terminoutempo){
							/*
							 * Janela exibindo a comunicação do cancelamento da corrida
							 */
				    		CustomAplication.showDialogAlert(AguardandoExpressaActivity.this,getString(R.string.texto_solicitacao_cancelada),getString(R.string.texto_sua_solicitacaco_foi_cancelada_com_sucesso),getString(R.string.texto_botao_ok),new DialogInterface.OnClickListener() {
				    			@Override
				    			public void onClick(DialogInterface dialog, int which) {
				    				startActivity(new Intent(AguardandoExpressaActivity.this,Principal.class));
				    				finish();
				    			}
				    		});	
		    			}else{
		    				//abre principal
		    	    		startActivity(new Intent(AguardandoExpressaActivity.this, Principal.class));
		    				finish();
		    			}
		    		}
		    	}else{
		        	/*
		        	 * Erro na comunicação: tenta cancelar novamente quando o cliente pedir
		        	 */
		        	CustomAplication.showDialogAlert(AguardandoExpressaActivity.this, getString(R.string.texto_erro_cancelamento), getString(R.string.texto_nao_foi_possivel_realizar_o_cancelamento_da_sua_solicitacao), getString(R.string.texto_tentar_novamente), new DialogInterface.OnClickListener() {
		        		@Override
		        		public void onClick(DialogInterface dialog, int which) {
		        			CancelarChamadaExpressa(terminoutempo);
		        		}
		        	});
		    	}
		    }
		});
		task.execute(parametros);    
    }
    
    /**
     * Back does not leave directly. It cancels the request, once, and the screen closes only after
     * the server answers.
     */
    @Override
    public void onBackPressed() {
    	// Because cancelou is already true after the first cancel, further back presses are
    	// ignored while the cancel request or its retries are still running.
    	if(!cancelou)
    		CancelarChamadaExpressa(false);
    }
    
}
