/*
 * Shows a passenger the taxi that accepted their request and keeps the screen in step with the
 * server until the ride ends or is cancelled. Three Handler loops drive it: a status poll (express
 * or direct, picked by the request type), a message poll and a route-time poll. Each Runnable
 * removes its own pending post and runs one step, and that step's HTTP callback posts the next run
 * only while the loop's handler field is non-null; in most of those places it also requires
 * cancelou to be false. A status answer leads to PosicaoDoTaxista, whose map redraw stores the
 * taxi coordinates that ExecutaRoterizacao reads and then re-posts the next status step. Setting a
 * handler field to null, or calling removerHandlersCallbacks, is what stops a loop.
 */
package br.com.draroren.ziptaxi;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import br.com.draroren.ziptaxi.ent.Solicitacao;
import br.com.draroren.ziptaxi.ent.Taxista;
import br.com.draroren.ziptaxi.ent.cls_retorno;
import br.com.draroren.ziptaxi.util.Util;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * FragmentActivity is needed for getSupportFragmentManager, through which ConfiguraMapa finds the
 * SupportMapFragment.
 */
public class ChamadaAceitaActivity extends FragmentActivity{
	private ImageView img_taxista;
	/**
	 * lbl_nome_taxista and lbl_carro_taxista are looked up only in MostrarInfoTaxista, so they
	 * stay null until the first status answer that carries a taxi.
	 */
	private TextView lbl_tempo_estimado, lbl_nome_taxista, lbl_carro_taxista, lbl_telefone_motorista, lbl_mensagem, lbl_titulo;
	private ImageButton bt_cancelar_chamada;
	private Button bt_embarquei;
	private ImageView img_ic_mensagem;
	private GoogleMap mapa;
	/**
	 * Set true by both cancel methods and never reset in this class. Once it is true,
	 * VerificaChamadaExpressa, VerificaChamadaDireta and VerificaMensagem send nothing, and most
	 * reschedule points stop posting.
	 */
	private boolean cancelou = false;
	/**
	 * Holds exactly one Taxista, rebuilt from Coor_latitude and Coor_longitude on each
	 * ExecutaRoterizacao run with a position.
	 */
	private ArrayList<Taxista> MatrizListaDeTaxistas = null; // Variavel utilizada somente para Roterizacao dos taxistas
	/**
	 * Also gates the first notification sound in both status loops, so the sound plays when
	 * MostrarInfoTaxista runs. onCreate sets it back to false.
	 */
	private Boolean Flag_Primeira_Vez = false; // Colocado para GUI atualizar somente na primeira vez, por que o codigo vai ficar em Loop
	/**
	 * Used only by the direct loop, so that status 5 sets the arrival title and plays the sound
	 * once.
	 */
	private Boolean Flag_Tocar_Uma_Vez = false;
	
	/**
	 * Written by RetornoCarregaTaxistasNoMapa. ExecutaRoterizacao treats a latitude of exactly 0.0
	 * as no position received yet.
	 */
	private  double Coor_latitude = 0.000000;
	private  double Coor_longitude = 0.000000;
	
	/**
	 * Set when the boarded button is pressed. After that, the express loop stops overwriting the
	 * title for statuses 2 and 5, so the waiting text stays on screen.
	 */
	private Boolean Flag_AguardandoTaxista = false;
	
	/**
	 * Lets the express status 5 branch play its sound only once, however many polls report that
	 * status.
	 */
	private Boolean Flag_expressa_tocar_som = false;
	
	/**
	 * Created in onCreate on the main thread, so its posts and the request callbacks that re-post
	 * run on the UI thread.
	 */
	Handler handlerVerificaChamadaExpressa = null;
	/**
	 * Removing its own callbacks first clears any duplicate post queued before this run, so one
	 * step does not fire twice in a row. A null field means the loop was stopped, and the run does
	 * nothing.
	 */
	private Runnable R_VerificaChamadaExpressa = new Runnable(){
        public void run(){
        	if(handlerVerificaChamadaExpressa != null){
        		handlerVerificaChamadaExpressa.removeCallbacks(R_VerificaChamadaExpressa);
        		VerificaChamadaExpressa();
        	}
        }
	};
	
	/**
	 * Only one of the two status handlers is ever created, chosen by the request type in onCreate.
	 */
	Handler handlerVerificaChamadaDireta = null;
	private Runnable R_VerificaChamadaDireta = new Runnable(){
        public void run(){
        	if(handlerVerificaChamadaDireta != null){
        		handlerVerificaChamadaDireta.removeCallbacks(R_VerificaChamadaDireta);
        		VerificaChamadaDireta();
        	}
        }
	};
	
	
	/**
	 * Message loop, started 4 s after onCreate and then re-posted 3 s after each reply.
	 */
	Handler handlerVerificaMensagem = null;
	private Runnable R_VerificaMensagem = new Runnable(){
        public void run(){
        	if(handlerVerificaMensagem != null){
        		handlerVerificaMensagem.removeCallbacks(R_VerificaMensagem);
        		VerificaMensagem();
        	}
        }
	};
	
	/**
	 * Route-time loop, started 3 s after onCreate. It keeps polling until a taxi position exists.
	 */
	Handler handlerRoterizacao = null;
	private Runnable R_Roterizacao = new Runnable(){
        public void run(){
        	if(handlerRoterizacao != null){
        		handlerRoterizacao.removeCallbacks(R_Roterizacao);
        		ExecutaRoterizacao();
        	}
        }
	};
	
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      
   	  // The layout must be set before any findViewById call below, or they return null.
   	  setContentView(R.layout.frm_chamada_aceita);
      
   	  // Created before any loop starts, because ExecutaRoterizacao clears and fills it.
   	  MatrizListaDeTaxistas = new ArrayList<Taxista>();
      
      img_taxista = (ImageView)findViewById(R.id.img_taxista_chamada_aceita);
      lbl_tempo_estimado = (TextView)findViewById(R.id.lbl_tempo_estimado_chamada_aceita);
      bt_cancelar_chamada = (ImageButton)findViewById(R.id.bt_cancelar_chamada_chamada_aceita);
      bt_embarquei = (Button)findViewById(R.id.bt_embarquei_chamada_aceita);
      lbl_telefone_motorista = (TextView)findViewById(R.id.lbl_telefone_motorista_chamada_aceita);
      lbl_mensagem = (TextView)findViewById(R.id.lbl_mensagem_chamada_aceita);
      img_ic_mensagem = (ImageView)findViewById(R.id.img_ic_mensagem_chamada_aceita);
      lbl_titulo = (TextView)findViewById(R.id.lbl_titulo_chamada_aceita);
      
      Flag_Primeira_Vez = false;
      
      bt_cancelar_chamada.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
      		CancelarChamada();
       }
      });
      
      bt_embarquei.setOnClickListener(new View.OnClickListener() {
    	  public void onClick(View v) {
    		  // The button is disabled before code 7 is sent, so a second press cannot repeat it.
    		  // If sending fails, naoEnviou resends the same code and the button stays disabled.
    		  bt_embarquei.setBackgroundColor(getResources().getColor(R.color.blue));
    		  bt_embarquei.setEnabled(false);
    		  lbl_titulo.setText(R.string.texto_aguardando_resposta_taxista);
    		  // From here on the express loop leaves lbl_titulo alone for statuses 2 and 5.
    		  Flag_AguardandoTaxista = true;
    		  envia_mensagem(7);
    	  }
	  });
      
      lbl_telefone_motorista.setOnClickListener(new View.OnClickListener() {
    	  public void onClick(View v) {
    		  

    			final String telefone;
    			// Read when the label is tapped, so the number belongs to the taxi most recently
    			// stored on the request.
    			telefone = CustomAplication.getSolicitacao().getTaxista().getCelular().toString();
    			

    			// An empty number skips the call prompt and shows an unavailable alert.
    			if(!telefone.equalsIgnoreCase("")){
					CustomAplication.showDialogAlert(ChamadaAceitaActivity.this, 
													 getString(R.string.texto_ligar),
													 getString(R.string.texto_deseja_ligar_taxista),
													 getString(R.string.texto_sim),
													 new DialogInterface.OnClickListener() {

														@Override
														public void onClick(DialogInterface dialog, int which) {

															try{
												        		// ACTION_CALL dials straight away. If startActivity
												        		// throws, for example because no app handles tel:
												        		// URIs or the call permission is not granted, the
												        		// catch shows an unavailable alert.
												        		Intent intent = new Intent(Intent.ACTION_CALL);
												        		intent.setData(Uri.parse("tel:"+telefone));
												        		startActivity(intent);
																
															}catch(Exception e){
																CustomAplication.showDialogAlert(ChamadaAceitaActivity.this, 
																								 getResources().getString(R.string.texto_indisponivel),
																								 getResources().getString(R.string.texto_nao_ha_aplicativo_instalado),
																								 getResources().getString(R.string.texto_botao_ok));
															}
														}
													}, 
													 getString(R.string.texto_nao), null);
    				
    			}
    			else{
    				CustomAplication.showDialogAlert(ChamadaAceitaActivity.this, 
    												 getString(R.string.texto_indisponivel),
    												 getString(R.string.texto_nao_existem_telefones_cadastrados),
    												 getString(R.string.texto_botao_ok));
    			}
    			
    	  }
	  });
      
      // The message label and the message icon open the same preset-message picker.
      lbl_mensagem.setOnClickListener(new View.OnClickListener() {
    	  public void onClick(View v) {

    		  mensagem();
    		  
    	  }
	  });
      
      img_ic_mensagem.setOnClickListener(new View.OnClickListener() {
    	  public void onClick(View v) {

    		  mensagem();
    		  
    	  }
	  });
      
      //Se solicitacao == Express, usa um método.Se Solicitacao == Direta, usa outro metodo.
      if(CustomAplication.getSolicitacao().getTipoSolicitacao() == 0){
    	  // Type 0 is express. Any other value takes the direct branch, so exactly one status loop
    	  // runs. The first step is posted 1 s from now.
    	  handlerVerificaChamadaExpressa = new Handler();
    	  handlerVerificaChamadaExpressa.postDelayed(R_VerificaChamadaExpressa, 1000);
      }
      else{
    	  handlerVerificaChamadaDireta = new Handler();
    	  handlerVerificaChamadaDireta.postDelayed(R_VerificaChamadaDireta, 1000);
      }
  
      handlerVerificaMensagem = new Handler();
      handlerVerificaMensagem.postDelayed(R_VerificaMensagem, 4000);
      
      handlerRoterizacao = new Handler();
      handlerRoterizacao.postDelayed(R_Roterizacao, 3000);
      
      // ConfiguraMapa must run before PegaPosicao, which moves the camera of the map it stores.
      ConfiguraMapa();
      PegaPosicao();
      
    }
    
    private void ConfiguraMapa(){
        SupportMapFragment fm = ((SupportMapFragment)getSupportFragmentManager().findFragmentById(R.id.Meu_Mapa_chamada_aceita));
        // Every later use of mapa, including clear and addMarker in RetornoCarregaTaxistasNoMapa,
        // relies on getMap having returned a map here.
        mapa = fm.getMap();
        
        mapa.getUiSettings().setZoomControlsEnabled(false);
    }

    private void PegaPosicao(){
        // Centres on the passenger's pickup point at zoom level 15, before any taxi position has
        // arrived.
        mapa.moveCamera(CameraUpdateFactory.newLatLngZoom(
                new LatLng(CustomAplication.getSolicitacao().getOrigemLat(), CustomAplication.getSolicitacao().getOrigemLng()), 15));
  }
    
    /**
     * Removes pending posts and nulls each field. Nulling also stops requests already in flight
     * from continuing a loop, because every reschedule in this class checks its handler for null
     * first.
     */
    private void removerHandlersCallbacks(){
		if(handlerVerificaChamadaExpressa != null){
			handlerVerificaChamadaExpressa.removeCallbacks(R_VerificaChamadaExpressa);
			handlerVerificaChamadaExpressa = null;
		}
		
		if(handlerVerificaChamadaDireta != null){
			handlerVerificaChamadaDireta.removeCallbacks(R_VerificaChamadaDireta);
			handlerVerificaChamadaDireta = null;
		}
		
		if(handlerVerificaMensagem != null){
			handlerVerificaMensagem.removeCallbacks(R_VerificaMensagem);
			handlerVerificaMensagem = null;
		}
		
		if(handlerRoterizacao != null){
			handlerRoterizacao.removeCallbacks(R_Roterizacao);
			handlerRoterizacao = null;
		}
    }
    
    protected void onDestroy() {
		// Loops are stopped before the activity goes away. Responses still in flight arrive later
		// but find null handlers and post nothing.
		removerHandlersCallbacks();
	    super.onDestroy();
	   }
    
    /**
     * Back is ignored. The screen is left only through the paths that call finish: cancellation,
     * the end of the ride, or an error dialog.
     */
    @Override
	public void onBackPressed() {
	}
	
	private void CancelarChamada(){
    	// The chosen reason is not sent anywhere; every item in the list leads to the same cancel
    	// call.
    	final String[] opcoes_cancelar = {getString(R.string.texto_taxi_vai_demorar_muito),
										  getString(R.string.texto_taxi_nao_chegou),
										  getString(R.string.texto_eu_me_atrasei),
										  getString(R.string.texto_outro_motivo)};     
    	
    	abrirDialogoCancelamento(opcoes_cancelar);
    }
	
	public void abrirDialogoCancelamento(String[] items) {
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, items);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.texto_cancelamento_passageiro));
        // The request type is read when the dialog is built, and the item handler uses that value
        // to choose the cancel method.
        final int tp_sol = CustomAplication.getSolicitacao().getTipoSolicitacao();
        
		builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

            	//Se solicitacao == Express, usa um método.Se Solicitacao == Direta, usa outro metodo.
            	if(tp_sol == 0){
            		CancelarChamadaExpressa();
            	}
            	else{
            		CancelarChamadaDireta();
            	}

            }
        });
        builder.show();
    }
	
	
	/**
	 * One step of the express status loop. A transport error (non-empty Mens_Erro) retries after 2
	 * s. codRetorno 1 stores the taxi and hands off to PosicaoDoTaxista, which schedules the next
	 * step. Codes 0 and -1 to -6 (except -5) stop the loops and end in a dialog or a screen
	 * change. Any other code posts nothing, so polling stops there.
	 */
	private void VerificaChamadaExpressa(){
		//Aguarda chamada expressa
		if(cancelou == false){

			final List<NameValuePair> parametros = new LinkedList<NameValuePair>();
			// The express request is identified by the id of the shared Solicitacao.
			parametros.add(new BasicNameValuePair("cod_expressa", String.valueOf(CustomAplication.getSolicitacao().getId())));

			String url = CustomAplication.getStrServidor() +  getString(R.string.aguardando_solicitacao_expressa);

			AsyncHttpRequests_V3 assincrono = new AsyncHttpRequests_V3(ChamadaAceitaActivity.this,url,new AsyncTaskCompleteListener() {

				@Override
				public void onTaskComplete_async(cls_retorno objretorno) {

					if(objretorno.getMens_Erro().equalsIgnoreCase("")){
						
						try{
							
							JsonParser parser = new JsonParser();
							JsonObject o = parser.parse(objretorno.getStrJson()).getAsJsonObject();
							
							// Express answers use the key codRetorno, while the direct status and
							// cancel answers use cod_retorno. Each parser must match its own
							// endpoint.
							int codRetorno = o.get("codRetorno").getAsInt();
							
							switch (codRetorno) {
							case 1:
								int cod_status = o.get("cod_status").getAsInt();
								
    							Solicitacao solicitacao = CustomAplication.getSolicitacao();
								// The numeric taxi fields arrive as strings and go through
								// Integer.parseInt. A non-numeric value throws
								// NumberFormatException, and so does a missing key (o.get returns
								// null). Either one lands in the catch below.
								Taxista t = new Taxista(Integer.parseInt(o.get("codTaxista").getAsString()),
														o.get("veiculoPlaca").getAsString(),
														0.0,
														o.get("celular").getAsString(),
														o.get("nome").getAsString(),
														0.0,
														o.get("veiculoTipo").getAsString(),
														"",
														Integer.parseInt(o.get("avaliacao").getAsString()),
														Integer.parseInt(o.get("mediaAceitas").getAsString()),
														Integer.parseInt(o.get("totalAvaliadas").getAsString()),
														o.get("prevChegada").getAsString(),
		    											"");
								
								// The taxi is replaced on every answer, so MostrarInfoTaxista,
								// PosicaoDoTaxista, envia_mensagem and the phone prompt all read
								// the newest data.
								solicitacao.setTaxista(t);
								CustomAplication.setSolicitacao(solicitacao);
								
								// Runs only on the first answer with code 1: it fills the taxi
								// panel and plays the sound once.
								if(Flag_Primeira_Vez == false){
									MostrarInfoTaxista();
									Util.TocarSom(ChamadaAceitaActivity.this);
									Flag_Primeira_Vez = true;
								}

								
								
								// cod_status 1 moves to the finishing screen. Statuses 2 and 5
								// only change the title (unless boarding was reported), and status
								// 5 also plays its own sound once.
								switch (cod_status) {
								case 1:
									// Handlers are not removed in this branch; finish leads to
									// onDestroy, which clears them.
									startActivity(new Intent(ChamadaAceitaActivity.this, FinalizarActivity.class));
									finish();
									break;
								case 2:
									//NO CAMINHO
									if(Flag_AguardandoTaxista == false){
										lbl_titulo.setText(getString(R.string.texto_seu_taxi_esta_caminho));
									}
									break;
								case 5:
									//NO LOCAL
									if(Flag_AguardandoTaxista == false){
										lbl_titulo.setText(getString(R.string.texto_o_taxista_esta_no_local));
									}
									
									if(Flag_expressa_tocar_som == false){
										Flag_expressa_tocar_som = true;
										Util.TocarSom(ChamadaAceitaActivity.this);
									}
									break;
								default:
									break;
								}

								// Runs for every cod_status. The position request it starts is
								// what re-posts the next status step.
								PosicaoDoTaxista();
								
								break;
								
							// Codes 0, -1 and -2 are handled the same way: every loop stops, then
							// a server-error alert appears whose OK goes to Principal.
							case 0:
								//ERRO DE SERVIDOR
								removerHandlersCallbacks();
								
								CustomAplication.showDialogAlert(ChamadaAceitaActivity.this, 
																 getResources().getString(R.string.texto_mensagem),
																 getString(R.string.texto_erro_servidor),
																 getString(R.string.texto_botao_ok), 
																 new DialogInterface.OnClickListener() {

																	@Override
																	public void onClick(DialogInterface dialog, int which) {
																		    startActivity(new Intent(ChamadaAceitaActivity.this, Principal.class));
																			finish();
																	}
																});
								
								break;
								
							case -1:
								//ERRO DE SERVIDOR
								removerHandlersCallbacks();
								
								CustomAplication.showDialogAlert(ChamadaAceitaActivity.this, 
																 getResources().getString(R.string.texto_mensagem),
																 getString(R.string.texto_erro_servidor),
																 getString(R.string.texto_botao_ok), 
																 new DialogInterface.OnClickListener() {

																	@Override
																	public void onClick(DialogInterface dialog, int which) {
																		    startActivity(new Intent(ChamadaAceitaActivity.this, Principal.class));
																			finish();
																	}
																});
								
								break;
								
							case -2:
								//ERRO DE SERVIDOR
								removerHandlersCallbacks();
								
								CustomAplication.showDialogAlert(ChamadaAceitaActivity.this, 
																 getResources().getString(R.string.texto_mensagem),
																 getString(R.string.texto_erro_servidor),
																 getString(R.string.texto_botao_ok), 
																 new DialogInterface.OnClickListener() {

																	@Override
																	public void onClick(DialogInterface dialog, int which) {
																		    startActivity(new Intent(ChamadaAceitaActivity.this, Principal.class));
																			finish();
																	}
																});
								
								break;
								
							// Code -3 (taxi cancelled) stops every loop and plays the sound before
							// the alert, whose OK returns to Principal.
							case -3:
								//CORRIDA CANCELADA
								removerHandlersCallbacks();
								
								Util.TocarSom(ChamadaAceitaActivity.this);

								CustomAplication.showDialogAlert(ChamadaAceitaActivity.this, 
																 getResources().getString(R.string.texto_corrida_cancelada),
																 getString(R.string.texto_cancelada_pelo_taxista),
																 getString(R.string.texto_botao_ok), 
																 new DialogInterface.OnClickListener() {

																	@Override
																	public void onClick(DialogInterface dialog, int which) {
																		    startActivity(new Intent(ChamadaAceitaActivity.this, Principal.class));
																			finish();
																	}
																});

								break;
								
							// Code -4 (no nearby taxi) follows the same pattern as -3, with its
							// own message.
							case -4:
								//NENHUM TAXISTA PROXIMO
								removerHandlersCallbacks();
								Util.TocarSom(ChamadaAceitaActivity.this);
								
								CustomAplication.showDialogAlert(ChamadaAceitaActivity.this, 
																 getResources().getString(R.string.texto_mensagem),
																 getString(R.string.texto_erro_taxis_proximos),
																 getString(R.string.texto_botao_ok), 
																 new DialogInterface.OnClickListener() {

																	@Override
																	public void onClick(DialogInterface dialog, int which) {
																		    startActivity(new Intent(ChamadaAceitaActivity.this, Principal.class));
																			finish();
																	}
																});
								
								break;
								
							// Code -6 goes straight to the finishing screen with no dialog, after
							// the loops are stopped.
							case -6:
								//FINALIZA A CORRIDA AUTOMATICAMENTE
								removerHandlersCallbacks();
								
								startActivity(new Intent(ChamadaAceitaActivity.this, FinalizarActivity.class));
								finish();
								
								break;

							default:
								break;
							}
							
						}catch(Exception e){
							//ERRO DE SERVIDOR
							CustomAplication.showDialogAlert(ChamadaAceitaActivity.this, 
															 getResources().getString(R.string.texto_mensagem),
															 getString(R.string.texto_erro_servidor),
															 getString(R.string.texto_botao_ok), 
															 new DialogInterface.OnClickListener() {

																@Override
																public void onClick(DialogInterface dialog, int which) {
																	    startActivity(new Intent(ChamadaAceitaActivity.this, Principal.class));
																		finish();
																}
															});
						}
						
					}
					else if(handlerVerificaChamadaExpressa != null && cancelou == false){
						//Aguarda 2 segundos e chama novamente a função
						handlerVerificaChamadaExpressa.postDelayed(R_VerificaChamadaExpressa, 2000);
					}
					
				}
					
			});

			// Runs asynchronously. Nothing here waits for the answer; the listener above is where
			// the loop continues.
			assincrono.execute(parametros);
			
		}
	}
	
	/**
	 * Cancels an express request. cancelou and removerHandlersCallbacks come first so a late
	 * status response cannot restart polling. On any failure, whether a network error or a code
	 * other than 1, it says so and sends the same cancel again when the client asks, until the
	 * server returns 1.
	 */
	private void CancelarChamadaExpressa(){
		cancelou = true;
		
		removerHandlersCallbacks();

		List<NameValuePair> parametros = new ArrayList<NameValuePair>();
		parametros.add(new BasicNameValuePair("cod_expressa", String.valueOf(CustomAplication.getSolicitacao().getId())));
		parametros.add(new BasicNameValuePair("cod_status", "32"));

		AsyncHttpRequests_V3 req_http;
		req_http = new AsyncHttpRequests_V3(ChamadaAceitaActivity.this, 
							 CustomAplication.getStrServidor() + getString(R.string.cancelar_solicitacao_expressa),
							 new AsyncTaskCompleteListener() {

								@Override
								public void onTaskComplete_async(cls_retorno objretorno) {
									// This parse has no try around it, so a body that is not a
									// JSON object throws inside the callback instead of reaching
									// naoCancelou.
									if(objretorno.getMens_Erro().equalsIgnoreCase("")){
										JsonParser parser = new JsonParser();
										JsonObject obj = parser.parse(objretorno.getStrJson()).getAsJsonObject();
										
										int cod_retorno = obj.get("codRetorno").getAsInt();
										
										// Only 1 counts as cancelled, and its OK goes to
										// Principal. For the direct type, success leads to
										// ListaDeTaxistas instead.
										if(cod_retorno == 1){
											
											CustomAplication.showDialogAlert(ChamadaAceitaActivity.this, 
																			 getString(R.string.texto_solicitacao_cancelada),
																			 getString(R.string.texto_sua_solicitacaco_foi_cancelada_com_sucesso),
																			 getString(R.string.texto_botao_ok), 
																			 new DialogInterface.OnClickListener() {

																				@Override
																				public void onClick(DialogInterface dialog, int which) {
																					    startActivity(new Intent(ChamadaAceitaActivity.this, Principal.class));
																						finish();
																				}
																			});
											
											
										}
										else{
											naoCancelou();
										}
									}
									else{
										naoCancelou();
									}
								}
		});

		req_http.execute(parametros);
		
	}
	
	/**
	 * One step of the direct status loop. cod_retorno 2 and 5 fetch the position, which re-posts
	 * this step. 3 moves to the finishing screen. 21 shows the taxi-cancelled alert. A transport
	 * error retries after 2 s. Any other code posts nothing.
	 */
	private void VerificaChamadaDireta(){
		
		if(cancelou == false){
			
			List<NameValuePair> parametros = new ArrayList<NameValuePair>();
			// The direct request is keyed by cod_solicitacao, where the express loop uses
			// cod_expressa; both take the same Solicitacao id.
			parametros.add(new BasicNameValuePair("cod_solicitacao", String.valueOf(CustomAplication.getSolicitacao().getId())));

			AsyncHttpRequests_V3 req_http;
			req_http = new AsyncHttpRequests_V3(ChamadaAceitaActivity.this, 
												CustomAplication.getStrServidor() + getString(R.string.status_solicitacao_direta),
												new AsyncTaskCompleteListener() {

											@Override
											public void onTaskComplete_async(cls_retorno objretorno) {

												if(objretorno.getMens_Erro().equalsIgnoreCase("")){
													JsonParser parser = new JsonParser();
													JsonObject obj = parser.parse(objretorno.getStrJson()).getAsJsonObject();
													
													int cod_retorno = obj.get("cod_retorno").getAsInt();
													
													switch (cod_retorno) {
													case 2:
														// On the first status-2 answer the taxi panel fills
														// and the sound plays.
														if(Flag_Primeira_Vez == false){
															MostrarInfoTaxista();
															Flag_Primeira_Vez = true;
															Util.TocarSom(ChamadaAceitaActivity.this);
														}
														PosicaoDoTaxista();
														break;

													case 5: // NO LOCAL
														// On a first answer of 5 the panel fills without a
														// sound here; the Flag_Tocar_Uma_Vez block then
														// plays one. Trace: 5 first gives one sound, while 2
														// followed by 5 gives two (one from each case).
														if(Flag_Primeira_Vez == false){
															MostrarInfoTaxista();
															Flag_Primeira_Vez = true;
														}
														
														if(Flag_Tocar_Uma_Vez == false){
															lbl_titulo.setText(getString(R.string.texto_o_taxista_esta_no_local));
															Util.TocarSom(ChamadaAceitaActivity.this);
															Flag_Tocar_Uma_Vez = true;
														}
														
														
														PosicaoDoTaxista();
														break;
														
													case 3: // FINALIZADA
														// Finishing moves on without removing handlers here;
														// onDestroy clears them.
														startActivity(new Intent(ChamadaAceitaActivity.this, FinalizarActivity.class));
														finish();
														break;
														
													case 21: // CANCELADA POR TAXISTA
														Util.TocarSom(ChamadaAceitaActivity.this);
														
														CustomAplication.showDialogAlert(ChamadaAceitaActivity.this, 
																						 getResources().getString(R.string.texto_corrida_cancelada),
																						 getString(R.string.texto_cancelada_pelo_taxista),
																						 getString(R.string.texto_botao_ok), 
																						 new DialogInterface.OnClickListener() {

																							@Override
																							public void onClick(DialogInterface dialog, int which) {
																								    // Nulling the field after finish matters only to a
																								    // status callback still in flight, whose 2 s retry
																								    // then finds no handler.
																								    startActivity(new Intent(ChamadaAceitaActivity.this, ListaDeTaxistas.class));
																								    finish();
																								    handlerVerificaChamadaDireta = null;
																							    	if(handlerVerificaChamadaDireta != null){
																							    		handlerVerificaChamadaDireta = null;
																							    	}
																							    	
																							}
																						});
														break;
														default:
															break;
													}

												}
												else if(handlerVerificaChamadaDireta != null){
													handlerVerificaChamadaDireta.postDelayed(R_VerificaChamadaDireta, 2000);
												}
											}
							});

			req_http.execute(parametros);
		}
	}
	
	/**
	 * Cancels a direct request, with cancelou set first so late status responses do not
	 * reschedule. A failure or a code other than 1 says so, and the client's retry calls this
	 * method again, which shows a new progress dialog and resends the request.
	 */
	private void CancelarChamadaDireta(){
		cancelou = true;
		
    	// These fields are nulled without removeCallbacks. A run that is already posted still
    	// fires, but its Runnable sees null and does nothing, and callbacks in flight find null
    	// and post nothing.
    	if(handlerVerificaChamadaDireta != null){
    		handlerVerificaChamadaDireta = null;
    	}
    	
    	if(handlerVerificaMensagem != null){
    		handlerVerificaMensagem = null;
    	}
    	
    	if(handlerRoterizacao != null){
    		handlerRoterizacao = null;
    	}
    	
    	List<NameValuePair> parametros = new ArrayList<NameValuePair>();
        parametros.add(new BasicNameValuePair("cod_solicitacao", String.valueOf(CustomAplication.getSolicitacao().getId())));
        
    	AsyncHttpRequests_V3 req_http;
		// The progress dialog stays up for the whole request and is closed in the callback before
		// any result is shown.
		final ProgressDialog dialogo = new ProgressDialog(ChamadaAceitaActivity.this);
		dialogo.setTitle(getString(R.string.texto_cancelando_solicitacao));
		dialogo.setMessage(getString(R.string.texto_aguarde));
		dialogo.show();
		req_http = new AsyncHttpRequests_V3(ChamadaAceitaActivity.this, 
								CustomAplication.getStrServidor() + getString(R.string.solicitacao_cancelada_cliente),
								new AsyncTaskCompleteListener() {

									 @Override
										 public void onTaskComplete_async(cls_retorno objretorno) {
										
										 // Dismissed before any retry, so only the next attempt's
										 // dialog opens.
										 dialogo.dismiss();
										 
										 if(objretorno.getMens_Erro().equalsIgnoreCase("")){
													JsonParser parser = new JsonParser();
													JsonObject obj = parser.parse(objretorno.getStrJson()).getAsJsonObject();
													
													int cod_retorno = obj.get("cod_retorno").getAsInt();
													
													if(cod_retorno == 1){
														
														//FINALIZA O HANDLER DA CHAMADA DIRETA
												    	if(handlerVerificaChamadaDireta != null){
												    		handlerVerificaChamadaDireta = null;
												    	}
														
														CustomAplication.showDialogAlert(ChamadaAceitaActivity.this, 
																						 getString(R.string.texto_solicitacao_cancelada),
																						 getString(R.string.texto_sua_solicitacaco_foi_cancelada_com_sucesso),
																						 getString(R.string.texto_botao_ok), new DialogInterface.OnClickListener() {

																								@Override
																								public void onClick(
																										DialogInterface dialog,
																										int which) {
																									    // A successful direct cancel leads to the taxi list,
																									    // not Principal as in the express cancel.
																									    startActivity(new Intent(ChamadaAceitaActivity.this, ListaDeTaxistas.class));
																									    finish();
																								}
																							});
													}
													else{
														naoCancelou();
													}
												}
												else{
													naoCancelou();
												}
										 }
					});

			req_http.execute(parametros);
	}
	
	/**
	 * Says the cancellation failed; its button sends it again, of the request's type.
	 */
	private void naoCancelou(){
		CustomAplication.showDialogAlert(ChamadaAceitaActivity.this, getString(R.string.texto_erro_cancelamento), getString(R.string.texto_nao_foi_possivel_realizar_o_cancelamento_da_sua_solicitacao), getString(R.string.texto_tentar_novamente), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The type is read again when the retry button is clicked, so the retry uses the
				// cancel method matching the current request.
				if(CustomAplication.getSolicitacao().getTipoSolicitacao() == 0){
					CancelarChamadaExpressa();
				}
				else{
					CancelarChamadaDireta();
				}
			}
		});
	}
	
	/**
	 * Fetches the taxi's position. The success path redraws the map and schedules the next status
	 * check, so this call is part of the status loop; a failed request schedules it all the same,
	 * with nothing drawn.
	 */
	private void PosicaoDoTaxista(){
		
		List<NameValuePair> parametros = new ArrayList<NameValuePair>();
		// Needs a taxi already set on the request; both status loops call this only after such an
		// answer.
		parametros.add(new BasicNameValuePair("cod_taxista", String.valueOf(CustomAplication.getSolicitacao().getTaxista().getCodTaxista())));

		AsyncHttpRequests_V3 req_http;
		req_http = new AsyncHttpRequests_V3(ChamadaAceitaActivity.this, 
							CustomAplication.getStrServidor() + getString(R.string.posicao_taxista),
							new AsyncTaskCompleteListener() {

							 @Override
								 public void onTaskComplete_async(cls_retorno objretorno) {
 
								 if(objretorno.getMens_Erro().equalsIgnoreCase("")){
									 // trim makes a whitespace-only body equal to the empty
									 // string, so RetornoCarregaTaxistasNoMapa skips parsing it
									 // and goes straight to scheduling.
									 RetornoCarregaTaxistasNoMapa(objretorno.getStrJson().toString().trim());
								 }
								 else{
									 RetornoCarregaTaxistasNoMapa("");
								 }
								
					 }

		});

		req_http.execute(parametros);
		
	}
	
	/**
	 * Draws the taxi and the pickup point, then posts the next status step of the request's type 3
	 * s later. An empty argument skips only the drawing, so the loop goes on either way.
	 */
	private void RetornoCarregaTaxistasNoMapa(String ObjJson){
    	if(!ObjJson.equalsIgnoreCase("")){
    		
            JsonParser parser = new JsonParser();
            JsonObject obj = parser.parse(ObjJson).getAsJsonObject();
           
            double latitude = obj.get("latitude").getAsDouble();
            double longitude = obj.get("longitude").getAsDouble();
            
            //GUARDA A COORDENADA DO TAXI PARA A ROTERIZACAO
            Coor_latitude = latitude;
            Coor_longitude = longitude;
            
            // clear removes every earlier marker, so each call leaves exactly two: the taxi and
            // the passenger.
            mapa.clear();
            //-------------------------------MARCA A POSIÇÃO DO TAXISTA!!!------------------------------------
            MarkerOptions markerOptions = new MarkerOptions();
            markerOptions.position(new LatLng(latitude, longitude));
            markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.icone_taxi));
            mapa.addMarker(markerOptions);
            //------------------------------------------------------------------------------------------------
            
            //-------------------------------MARCA A POSIÇÃO DO USUARIO!!!------------------------------------
            MarkerOptions markerOptions2 = new MarkerOptions();
            markerOptions2.position(new LatLng(CustomAplication.getSolicitacao().getOrigemLat(), CustomAplication.getSolicitacao().getOrigemLng()));
            markerOptions2.icon(BitmapDescriptorFactory.fromResource(R.drawable.marcador_mapa));
            mapa.addMarker(markerOptions2);
            //------------------------------------------------------------------------------------------------
            
    	}
        
    	//Agenda nova verificacao da chamada
    	//Só executa se o handler estiver ativo !
		//Se solicitacao == Express, usa um método.Se Solicitacao == Direta, usa outro metodo.
    	if(CustomAplication.getSolicitacao().getTipoSolicitacao() == 0){
    		// Only the loop matching the request type is re-posted, and only while it is still
    		// active and no cancel was made.
    		if(handlerVerificaChamadaExpressa != null && cancelou == false){
    			handlerVerificaChamadaExpressa.postDelayed(R_VerificaChamadaExpressa, 3000);	
    		}
    	}
    	else{
    		if(handlerVerificaChamadaDireta != null && cancelou == false){
    			handlerVerificaChamadaDireta.postDelayed(R_VerificaChamadaDireta, 3000);
    		}
    	}
    }
	
	/**
	 * Estimates the taxi's arrival time. With a position, it routes the single stored taxi, shows
	 * the first result's estimated time and repeats after 5 s. Without one (latitude 0.0), it only
	 * checks again after 4 s. The loop stops only when handlerRoterizacao is null.
	 */
	private void ExecutaRoterizacao(){
		
		if(Coor_latitude != 0.000000){
			
	    // Cleared first so the list never grows beyond the one current taxi.
	    MatrizListaDeTaxistas.clear();
	    
	    Taxista t = new Taxista();
  	    t.setLat(Coor_latitude);
  	    t.setLng(Coor_longitude);
  	  
  	    MatrizListaDeTaxistas.add(t);
	        
	    Roterizacao rota = new Roterizacao(ChamadaAceitaActivity.this, MatrizListaDeTaxistas, new AsyncTaskCompleteListener_Roterizacao() {
				
				@Override
				public void onTaskComplete_Roterizacao(ArrayList<Taxista> result) {
					
		    		// Reads only the first result, which matches the single taxi placed in the
		    		// list above.
		    		lbl_tempo_estimado.setText(getString(R.string.texto_tempo_de_chegada_estimado_em) + " " + result.get(0).gettempoEstimado());
		    		
		    		//EXECUTA NOVAMENTE APÓS 5 SEGUNDOS
		    		if(handlerRoterizacao != null){
		    			handlerRoterizacao.postDelayed(R_Roterizacao, 5000);
		    		}
				} 
				
		});
	        
		rota.execute();
		
		}
		else{
			
			if(handlerRoterizacao != null && cancelou == false){
				handlerRoterizacao.postDelayed(R_Roterizacao, 4000);
			}
			
		}
  
	}
	
	/**
	 * Fills the taxi panel from the taxi stored on the request. Express requests always download
	 * the photo; direct ones use the bitmap already held and download it only when none is held.
	 * Example: taxi code 42 gives the URL server + "FotosTaxistas/42.jpg".
	 */
	private void MostrarInfoTaxista(){
		  Solicitacao ObjSol = CustomAplication.getSolicitacao();
		  Taxista ObjTaxista = ObjSol.getTaxista();

		    //Se solicitacao == Express, usa um método.Se Solicitacao == Direta, usa outro metodo.
	      	if(CustomAplication.getSolicitacao().getTipoSolicitacao() == 0){
	      		CarregaImagemApartirURL(CustomAplication.getStrServidor() + "FotosTaxistas/" + ObjTaxista.getCodTaxista() + ".jpg");
	      	}
	      	else{
	    		if(CustomAplication.getSolicitacao().getTaxista().getFoto() != null){
	    			img_taxista.setImageBitmap(CustomAplication.getSolicitacao().getTaxista().getFoto());
	    		}
	    		else{
	    			CarregaImagemApartirURL(CustomAplication.getStrServidor() + "FotosTaxistas/" + ObjTaxista.getCodTaxista() + ".jpg");
	    		}
	      	}
	      	
      	// Looked up here rather than in onCreate; the phone and message labels are looked up again
      	// and get the same views from the same layout.
      	lbl_nome_taxista = (TextView)findViewById(R.id.lbl_nome_taxista_chamada_aceita);
      	lbl_nome_taxista.setText(ObjTaxista.getNomeTaxi().toString());
      
      	lbl_carro_taxista = (TextView)findViewById(R.id.lbl_carro_taxista_chamada_aceita);
      	// Model and plate joined by one space: model "X" and plate "Y" show as "X Y".
      	lbl_carro_taxista.setText(ObjTaxista.getModelo().toString() + " " + ObjTaxista.getPlaca().toString());
      
      	lbl_telefone_motorista = (TextView)findViewById(R.id.lbl_telefone_motorista_chamada_aceita);
      	lbl_telefone_motorista.setText(ObjTaxista.getCelular().toString());
      
      	lbl_mensagem = (TextView)findViewById(R.id.lbl_mensagem_chamada_aceita);
	}
	
	/**
	 * Downloads the image asynchronously and sets it on img_taxista when it arrives. Any exception
	 * while setting it is swallowed, and the view keeps what it showed before.
	 */
	public void CarregaImagemApartirURL(String fileUrl){
        DownloadImagem obj = new DownloadImagem(ChamadaAceitaActivity.this, 
									fileUrl, 
									new AsyncTaskCompleteListenerDownloadImage() {

												@Override
												public void onTaskComplete_DownloadImagem(Bitmap objbmp) {
																				try{
																			        img_taxista.setImageBitmap(objbmp);
																				}catch(Exception e){
																				}
																			}
												});
			
			obj.execute();

	}
	
	/**
	 * The order of these four texts must match the switch in abrirDialogoMensagem. Example:
	 * tapping the third item gives which = 2, which sends code 9, matching texto_mensagem_9.
	 */
	private void mensagem(){
    	final String[] opcoes_mensagem = {getString(R.string.texto_mensagem_1),
										  getString(R.string.texto_mensagem_2),
										  getString(R.string.texto_mensagem_9),
										  getString(R.string.texto_mensagem_4)};     
    	
    	abrirDialogoMensagem(opcoes_mensagem);
    }
	
	public void abrirDialogoMensagem(String[] items) {
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, items);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        
		builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	
	            	  // Maps the list position to the message code, so that position and code stay
	            	  // paired with opcoes_mensagem.
	            	  switch (which) {
							case 0:
								envia_mensagem(1);
								break;
							case 1:
								envia_mensagem(2);
								break;
							case 2:
								envia_mensagem(9);
								break;
							case 3:
								envia_mensagem(4);
								break;
	
							default:
								break;
						}

            }
        });
        builder.show();
    }
	
	/**
	 * Sends a preset message code from the client to the taxi, so a taxi must already be set on
	 * the request. A failure or a code other than 1 says so, and resends the message when the
	 * client asks, until the server accepts it.
	 */
	private void envia_mensagem(final int cod_mensagem){
		// The client id is the sender and the taxi code the receiver, so a taxi must already be
		// stored on the request.
		Solicitacao objsol = CustomAplication.getSolicitacao();
		List<NameValuePair> parametros = new ArrayList<NameValuePair>();
		
		parametros.add(new BasicNameValuePair("cod_usuario_origem", String.valueOf(objsol.getCodCliente())));
		parametros.add(new BasicNameValuePair("cod_usuario_destino", String.valueOf(objsol.getTaxista().getCodTaxista())));
		parametros.add(new BasicNameValuePair("cod_identificador_mensagem", String.valueOf(cod_mensagem)));
		
		AsyncHttpRequests_V3 req_http;
		req_http = new AsyncHttpRequests_V3(ChamadaAceitaActivity.this, 
											CustomAplication.getStrServidor() + getString(R.string.enviar_mensagem),
											new AsyncTaskCompleteListener() {

																	@Override
																	public void onTaskComplete_async(cls_retorno objretorno) {
																		
																		if(objretorno.getMens_Erro().equalsIgnoreCase("")){
																			JsonParser parser = new JsonParser();
																			JsonObject obj = parser.parse(objretorno.getStrJson()).getAsJsonObject();
																			
																			int cod_retorno = obj.get("codRetorno").getAsInt();
																			if(cod_retorno != 1){
																				naoEnviou(cod_mensagem);
																			}
																		}
																		else{
																			naoEnviou(cod_mensagem);
																		}
																	}
														});

		req_http.execute(parametros);
		
	}
	
	/**
	 * Sends the message again when the client asks, after saying it was not sent.
	 */
	private void naoEnviou(final int cod_mensagem){
		CustomAplication.showDialogAlert(ChamadaAceitaActivity.this, getString(R.string.texto_mensagem), getString(R.string.texto_erro_mensagem_enviada), getString(R.string.texto_tentar_novamente), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Resends the same code through the same path, so repeated failures keep offering
				// a retry.
				envia_mensagem(cod_mensagem);
			}
		});
	}
	
	/**
	 * Polls for messages addressed to the client, 3 s after each answer that parses, and 3 s
	 * after a failed request.
	 */
	private void VerificaMensagem(){
		
		// Asks for messages addressed to the client, through the same endpoint envia_mensagem
		// posts to but with only the destination parameter.
		if(cancelou == false){
			Solicitacao objsol = CustomAplication.getSolicitacao();
			List<NameValuePair> parametros = new ArrayList<NameValuePair>();
			// Only the client id is sent, so any message addressed to this client is returned, not
			// just those about the current request.
			parametros.add(new BasicNameValuePair("cod_usuario_destino", String.valueOf(objsol.getCodCliente())));
			
			AsyncHttpRequests_V3 req_http;
			req_http = new AsyncHttpRequests_V3(ChamadaAceitaActivity.this, 
												CustomAplication.getStrServidor() + getString(R.string.enviar_mensagem),
												new AsyncTaskCompleteListener() {

																		@Override
																		public void onTaskComplete_async(cls_retorno objretorno) {
																			
																			if(objretorno.getMens_Erro().equalsIgnoreCase("")){
																				JsonParser parser = new JsonParser();
																				JsonObject obj = parser.parse(objretorno.getStrJson()).getAsJsonObject();
																				
																				int cod_retorno = obj.get("codRetorno").getAsInt();
																				// codRetorno 1 means a message is waiting. The sound
																				// plays for any identifier, but only identifiers 1
																				// to 9 show an alert.
																				if(cod_retorno == 1){
																					
																					int cod_ident_mensagem = obj.get("cod_identificador_mensagem").getAsInt();
																					Util.TocarSom(ChamadaAceitaActivity.this);
																					
																					// Each case shows the preset string with the same
																					// number; for example, identifier 3 shows
																					// texto_mensagem_3. The alerts have no button
																					// action.
																					switch (cod_ident_mensagem) {
																					case 1:
																						       CustomAplication.showDialogAlert(ChamadaAceitaActivity.this, 
			    																										getString(R.string.texto_titulo_troca_mensagem),
			    																										getString(R.string.texto_mensagem_1),
			    																										getString(R.string.texto_botao_ok), 
			    																										 null); 
																						break;
																					case 2:
																						CustomAplication.showDialogAlert(ChamadaAceitaActivity.this, 
        																							                     getString(R.string.texto_titulo_troca_mensagem),
        																							                     getString(R.string.texto_mensagem_2),
        																							                     getString(R.string.texto_botao_ok), 
        																							                      null); 
																						break;
																					case 3:
                                                                                        CustomAplication.showDialogAlert(ChamadaAceitaActivity.this, 
                                                                                                                         getString(R.string.texto_titulo_troca_mensagem),
                                                                                                                         getString(R.string.texto_mensagem_3),
                                                                                                                         getString(R.string.texto_botao_ok), 
                                                                                                                          null);
                                                                                        break;
													                                 case 4:
                                                                                           CustomAplication.showDialogAlert(ChamadaAceitaActivity.this, 
                                                                                        		                            getString(R.string.texto_titulo_troca_mensagem),
                                                                                        		                            getString(R.string.texto_mensagem_4),
                                                                                        		                            getString(R.string.texto_botao_ok), 
                                                                                        		                             null);
													                                     break;
													                                 case 5:
													                                	    CustomAplication.showDialogAlert(ChamadaAceitaActivity.this, 
                                                                                        		                             getString(R.string.texto_titulo_troca_mensagem),
                                                                                        		                             getString(R.string.texto_mensagem_5),
                                                                                        		                             getString(R.string.texto_botao_ok), 
                                                                                        		                              null);
													                                     break;
													                                     
													                                 case 6:
            													                                    CustomAplication.showDialogAlert(ChamadaAceitaActivity.this, 
                                                                                                		                             getString(R.string.texto_titulo_troca_mensagem),
                                                                                                		                             getString(R.string.texto_mensagem_6),
                                                                                                		                             getString(R.string.texto_botao_ok), 
                                                                                                		                              null);
															                                     break;
																						     
													                                 case 7:
            													                                    CustomAplication.showDialogAlert(ChamadaAceitaActivity.this, 
                                                                                                		                             getString(R.string.texto_titulo_troca_mensagem),
                                                                                                		                             getString(R.string.texto_mensagem_7),
                                                                                                		                             getString(R.string.texto_botao_ok), 
                                                                                                		                             null);
															                                     break;
															                                     
													                                 case 8:
                                                                                                 CustomAplication.showDialogAlert(ChamadaAceitaActivity.this, 
                                                                                                                                  getString(R.string.texto_titulo_troca_mensagem),
                                                                                                                                  getString(R.string.texto_mensagem_8),
                                                                                                                                  getString(R.string.texto_botao_ok), 
                                                                                                                                  null);
                                                                                                 break;
                                                                                                 
                                                                                             case 9:
                                                                                                 CustomAplication.showDialogAlert(ChamadaAceitaActivity.this, 
                                                                                                                                  getString(R.string.texto_titulo_troca_mensagem),
                                                                                                                                  getString(R.string.texto_mensagem_9),
                                                                                                                                  getString(R.string.texto_botao_ok), 
                                                                                                                                  null);
                                                                                                 break;
                                                                                                 
													                                     default:
																						    	break;
																					}
																				
																				}
																				
																				// Re-posted after every parsed answer, whether or
																				// not a message arrived.
																				if(handlerVerificaMensagem != null && cancelou == false){
																					handlerVerificaMensagem.postDelayed(R_VerificaMensagem, 3000);
																				}
																				
																			}
																			else if(handlerVerificaMensagem != null && cancelou == false){
																				handlerVerificaMensagem.postDelayed(R_VerificaMensagem, 3000);
																			}
																		}
															});

			// The request runs asynchronously; polling continues only through the re-posts in the
			// callback.
			req_http.execute(parametros);
		}
	
	}

    
}
