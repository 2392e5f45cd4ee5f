/*
 * Shows the taxis a server reports as available near the current request's origin, sorted, in a
 * list that refreshes itself every ten seconds, and sends the user on once a taxi is picked.
 * onCreate wires the list, then CarregaListaDeTaxistas either fetches now or posts
 * R_AtualizaListaDeTaxistas on the handler. The fetch callback parses the JSON reply and hands a
 * non-empty list to processo_roterizacao, which sorts, shows and reposts the Runnable, so polling
 * repeats while the handler is non-null. Tapping a row copies its photo, distance and time onto
 * the chosen Taxista and moves to confirmation or login after checking the payment choices.
 */
package br.com.draroren.ziptaxi;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import br.com.draroren.ziptaxi.ent.Solicitacao;
import br.com.draroren.ziptaxi.ent.Taxista;
import br.com.draroren.ziptaxi.ent.cls_retorno;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

	@SuppressLint("ClickableViewAccessibility")
	public class ListaDeTaxistas extends FragmentActivity implements
	OnItemClickListener {
	
		/**
		 * The request object shared through CustomAplication: it supplies the origin, client and
		 * filter options sent to the server, and this screen writes the chosen taxi and client
		 * code back into it.
		 */
		private Solicitacao solicitacao = CustomAplication.getSolicitacao();
		
		private ListView listView;
		private ArrayList<Taxista> MatrizListaDeTaxistas;
		private ListadeTaxistas_Adaptador adapter;
	
		/**
		 * True while no finger is down on the list, so a refresh may run now; false defers the
		 * refresh by tempo_atualizar_lista.
		 */
		private Boolean flag_touch = false;
		/**
		 * Once true, later refreshes skip the progress dialog; only the retry button of the
		 * transport-error dialog resets it, so that retry shows the dialog again.
		 */
		public Boolean flag_primeira_vez = false;
		/**
		 * Milliseconds between refreshes, also used as the deferral while the list is touched:
		 * 10000 ms is ten seconds.
		 */
		private int tempo_atualizar_lista = 10000;
		
		@Override
		public void onCreate(Bundle savedInstanceState) 
		{
			super.onCreate(savedInstanceState);
			setContentView(R.layout.lista_taxistas);
			
			listView = (ListView) findViewById(R.id.listView_lista_taxistas);
	        listView.setOnItemClickListener(this);
	        
			// Only DOWN and UP change flag_touch, so a refresh that falls due mid-gesture is
			// postponed rather than rebuilding the adapter under the finger.
			OnTouchListener listener = new OnTouchListener() 
	    	{
				@Override
				public boolean onTouch(View v, MotionEvent event) 
				{
				    switch (event.getAction()) 
				    {
				        case MotionEvent.ACTION_DOWN:
				            flag_touch = false;
				            break;
				        case MotionEvent.ACTION_UP:
				            flag_touch = true;
				            break;
				    }
				    // Returning false leaves the event unconsumed, so scrolling and item clicks
				    // still work.
				    return false;
				}
	    	};
	        
	        listView.setOnTouchListener(listener);
	        
	        // Set before the first load so CarregaListaDeTaxistas fetches at once instead of
	        // waiting ten seconds.
	        flag_touch = true;
	        
	        MatrizListaDeTaxistas = new ArrayList<Taxista>();
	        
	    	handlerAtualizaListaDeTaxistas = new Handler();
	    	CarregaListaDeTaxistas();
		}
		
	  	
	  	/**
	  	 * Created in onCreate; set to null in onDestroy or when a row tap leaves the screen, and
	  	 * the network callbacks check for null before reposting, which is what stops polling.
	  	 */
	  	Handler handlerAtualizaListaDeTaxistas = null; 	
		
		@SuppressLint("HandlerLeak")
		private Runnable R_AtualizaListaDeTaxistas = new Runnable()
		{
			@Override
			public void run() 
			{
				// Drops any other pending copy of this Runnable so reloads don't pile up into more
				// than one timer chain.
				handlerAtualizaListaDeTaxistas.removeCallbacks(R_AtualizaListaDeTaxistas);
				CarregaListaDeTaxistas();
			}
		};	
			
		@Override
		protected void onDestroy() {
			// Removing pending callbacks and nulling the handler keeps a late server reply from
			// scheduling another refresh after the activity is gone.
			if(handlerAtualizaListaDeTaxistas != null)
			{
				handlerAtualizaListaDeTaxistas.removeCallbacks(R_AtualizaListaDeTaxistas);
				handlerAtualizaListaDeTaxistas = null;
				
			}
			super.onDestroy();
		}
		
		private void voltar()
		{
			Intent intent = new Intent(ListaDeTaxistas.this, Principal.class);
			// CLEAR_TOP reuses a Principal already on the back stack and removes the activities
			// above it.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
		}
		
		@Override
		public void onBackPressed() {
			// The default back handling finishes this activity; voltar then explicitly starts
			// Principal.
			super.onBackPressed();
			voltar();
		}
		
		private void CarregaListaDeTaxistas() 
		{
			
			// A finger on the list postpones the whole fetch by ten seconds; the Runnable then
			// calls back here, so it keeps postponing until the finger lifts.
			if (flag_touch)
				AtualizaListaDeTaxistas();
			else 
				handlerAtualizaListaDeTaxistas.postDelayed(R_AtualizaListaDeTaxistas, tempo_atualizar_lista);
					
	    }
		
		
		void AtualizaListaDeTaxistas() 
	    {
			// The origin is sent as "street, number, district", each part passed through
			// CharFilter.replaceSpecial, for example "Rua A, 10, Centro".
			String EnderecoOrigem = String.format("%s, %s, %s", 
						CharFilter.replaceSpecial(solicitacao.getEndereco().getLogradouro()), 
						CharFilter.replaceSpecial(solicitacao.getEndereco().getNumero()), 
						CharFilter.replaceSpecial(solicitacao.getEndereco().getBairro()));
			
			List<NameValuePair> parametros = new ArrayList<NameValuePair>();
       		parametros.add(new BasicNameValuePair("cod_cliente",String.valueOf(solicitacao.getCodCliente())));
       		parametros.add(new BasicNameValuePair("enderecoOrigem",EnderecoOrigem));
       		parametros.add(new BasicNameValuePair("latitude",String.valueOf(solicitacao.getOrigemLat())));
       		parametros.add(new BasicNameValuePair("longitude",String.valueOf(solicitacao.getOrigemLng())));
             // Booleans go to the server as "1" or "0". When cash is chosen, debit and credit are
             // sent as "0" whatever their flags; otherwise the request's own debit and credit
             // flags are sent, and the other four options are sent the same way in both branches.
             parametros.add(new BasicNameValuePair("dinheiro", solicitacao.getDinheiro() ? "1":"0"));
              
             if(solicitacao.getDinheiro())
            { 
                 parametros.add(new BasicNameValuePair("debito", "0"));
                 parametros.add(new BasicNameValuePair("credito", "0"));
                 parametros.add(new BasicNameValuePair("cadeirante", solicitacao.getCadeirante() ? "1":"0"));
                 parametros.add(new BasicNameValuePair("animal_estimacao", solicitacao.getAnimal_estimacao() ? "1":"0"));
                 parametros.add(new BasicNameValuePair("idioma_ingles", solicitacao.getIdioma_ingles() ? "1":"0"));
                 parametros.add(new BasicNameValuePair("idioma_espanhol", solicitacao.getIdioma_espanhol() ? "1":"0"));
            }
            else
            { 
            	 parametros.add(new BasicNameValuePair("debito" , solicitacao.getDebito() ? "1":"0"));
                 parametros.add(new BasicNameValuePair("credito" , solicitacao.getCredito() ? "1":"0"));
                 parametros.add(new BasicNameValuePair("cadeirante", solicitacao.getCadeirante() ? "1":"0"));
                 parametros.add(new BasicNameValuePair("animal_estimacao", solicitacao.getAnimal_estimacao() ? "1":"0"));
                 parametros.add(new BasicNameValuePair("idioma_ingles", solicitacao.getIdioma_ingles() ? "1":"0"));
                 parametros.add(new BasicNameValuePair("idioma_espanhol", solicitacao.getIdioma_espanhol() ? "1":"0"));
            }
         		
       		// Server base address from CustomAplication plus the endpoint path held in a string
       		// resource.
       		String Url = CustomAplication.getStrServidor() + getString(R.string.taxis_disponiveis_direta);
            		
       		
       		// The progress dialog is non-cancelable, so on the first load the user waits for the
       		// reply or its error dialog.
       		if(!flag_primeira_vez)
       		{
       			dialogo = new ProgressDialog(ListaDeTaxistas.this);
				dialogo.setTitle(R.string.texto_carregando); 
				dialogo.setMessage(getString(R.string.texto_aguarde));
				dialogo.setCancelable(false);
				dialogo.setCanceledOnTouchOutside(false);
				dialogo.show();
				
				flag_primeira_vez = true;
       		}
       		

       		// The listener receives a cls_retorno; an empty error message means the JSON text in
       		// it is parsed here, anything else goes to the error dialog at the end.
       		new AsyncHttpRequests_V3(ListaDeTaxistas.this, Url, new AsyncTaskCompleteListener() 
            	{
		                	@Override
		                	public void onTaskComplete_async(cls_retorno objretorno) 
		                	{  
		                		if(objretorno.getMens_Erro().equals("") )
								{
									int codRetorno = 0;
									
									try 
									{
										Gson gson = new Gson();
										
										JsonParser parser = new JsonParser();
										JsonObject object = parser.parse(objretorno.getStrJson()).getAsJsonObject();
										
										// A positive codRetorno means the server accepted the
										// query; zero or less shows the update-error dialog.
										codRetorno = object.get("codRetorno").getAsInt();
										
										if(codRetorno > 0)
										{
											// The first element's codTaxista decides the case:
											// positive means the array holds taxis, zero or less
											// means none are available. An empty array makes
											// get(0) throw, which lands in the catch below.
											JsonArray taxistas = object.get("IDTaxi").getAsJsonArray();
											
											// Cleared before refilling so each refresh replaces
											// the list instead of appending to it.
											MatrizListaDeTaxistas.clear();
												
											int codTaxista = taxistas.get(0).getAsJsonObject().get("codTaxista").getAsInt();
											
											if(codTaxista > 0)
											{
												Taxista taxista = null;
												
												for(JsonElement elemento : taxistas)
												{
													// Gson maps each JSON object's fields onto a
													// Taxista.
													taxista  = gson.fromJson(elemento, Taxista.class);
				
													MatrizListaDeTaxistas.add(taxista);
												}
												
												if(MatrizListaDeTaxistas.size() > 0)
												{
													// Sorting, display and the next scheduled refresh
													// all happen in processo_roterizacao's callback, not
													// here.
													processo_roterizacao(MatrizListaDeTaxistas);
												}
												else
												{
													if(dialogo != null)
			            							{
			            								dialogo.dismiss();
			            							}
													
			            							// OK here returns to Principal and finishes, so no
			            							// further refresh is scheduled.
			            							CustomAplication.showDialogAlert(ListaDeTaxistas.this, 
						                 					getResources().getString(R.string.texto_mensagem),  
						                 					getString(R.string.texto_erro_taxis_proximos), 
						                 					getString(R.string.texto_botao_ok), 
						                 					new DialogInterface.OnClickListener() 
							                               	{
							                                	@Override
							                                	public void onClick(DialogInterface dialog, int which) 
							                                	{
							                                		startActivity(new Intent(ListaDeTaxistas.this, Principal.class));
																	finish();
							            	            		}
							                                });
												}
											} 
											else 
											{
												MatrizListaDeTaxistas.clear();
												
												// A fresh adapter over the empty list clears any
												// taxis shown by an earlier refresh.
												adapter = new ListadeTaxistas_Adaptador(ListaDeTaxistas.this, MatrizListaDeTaxistas, listView);
												listView.setAdapter(adapter);
								   
								   				if(dialogo != null)
							            		{
							            			dialogo.dismiss();
							            		}
											    
											    if(handlerAtualizaListaDeTaxistas != null)
							                	{
													// Polling continues with no taxis, so taxis that
													// become available later appear within ten seconds.
													handlerAtualizaListaDeTaxistas.postDelayed(R_AtualizaListaDeTaxistas, tempo_atualizar_lista);
							                	}	
												
											}
										}
										else 
										{
											if(dialogo != null)
											{
												dialogo.dismiss();
											}
													
											// Neither choice reschedules the timer: retry calls
											// AtualizaListaDeTaxistas directly, bypassing the
											// touch check and, with flag_primeira_vez still true,
											// without a progress dialog; cancel returns to
											// Principal.
											CustomAplication.showDialogAlert(ListaDeTaxistas.this, getString(R.string.texto_erro_atualizar), getString(R.string.texto_erro_atualizar_lista_taxista), getString(R.string.texto_atualizar),
									                new DialogInterface.OnClickListener() 
									                {
									                    @Override
									                    public void onClick(DialogInterface dialog, int which) 
									                    {
									                    	 AtualizaListaDeTaxistas();
									                    }
									                }, getString(R.string.texto_cancelar), 
									                new DialogInterface.OnClickListener() 
									                {
									                    @Override
									                    public void onClick(DialogInterface dialog, int which) 
									                    {
									                    	startActivity(new Intent(ListaDeTaxistas.this, Principal.class));
									                    	finish();
									                    }
									                }
									                );
										}
										
									} catch (Exception e) {
										// A reply that can't be read fails as a refused one does.
										if(dialogo != null)
										{
											dialogo.dismiss();
										}
										CustomAplication.showDialogAlert(ListaDeTaxistas.this, getString(R.string.texto_erro_atualizar), getString(R.string.texto_erro_atualizar_lista_taxista), getString(R.string.texto_atualizar),
								                new DialogInterface.OnClickListener() 
								                {
								                    @Override
								                    public void onClick(DialogInterface dialog, int which) 
								                    {
								                    	AtualizaListaDeTaxistas();
								                    }
								                }, getString(R.string.texto_cancelar), 
								                new DialogInterface.OnClickListener() 
								                {
								                    @Override
								                    public void onClick(DialogInterface dialog, int which) 
								                    {
								                    	startActivity(new Intent(ListaDeTaxistas.this, Principal.class));
								                    	finish();
								                    }
								                }
								                );
									}		
								}
								else
								{
									
					           		if(dialogo != null)
					           		{
					           			dialogo.dismiss();
					           		}
									
			            			// Transport failure: retry first clears flag_primeira_vez so
			            			// the progress dialog shows again while the request is resent.
			            			CustomAplication.showDialogAlert(ListaDeTaxistas.this, getString(R.string.texto_erro_atualizar), getString(R.string.texto_erro_atualizar_lista_taxista), getString(R.string.texto_atualizar),
							                new DialogInterface.OnClickListener() 
							                {
							                    @Override
							                    public void onClick(DialogInterface dialog, int which) 
							                    {
							                    	flag_primeira_vez = false;
							                    	AtualizaListaDeTaxistas();
							                    }
							                }, getString(R.string.texto_cancelar), 
							                new DialogInterface.OnClickListener() 
							                {
							                    @Override
							                    public void onClick(DialogInterface dialog, int which) 
							                    {
							                    	startActivity(new Intent(ListaDeTaxistas.this, Principal.class));
							                    	finish();
							                    }
							                }
						                );
								}
									
		                	}
		            	}).execute(parametros);
	     	}
	    
		/**
		 * Hands the parsed taxis to Roterizacao and, when it reports back, sorts the result with
		 * Collections.sort, which relies on Taxista's own ordering, so the list order is whatever
		 * compareTo defines.
		 */
		private void processo_roterizacao(final ArrayList<Taxista> lista) 
		{
			
			new Roterizacao(ListaDeTaxistas.this, lista, new AsyncTaskCompleteListener_Roterizacao() 
	             {
					@Override
					public void onTaskComplete_Roterizacao(
							ArrayList<Taxista> result) {
						
						  Collections.sort(result);
						  

						  // A new adapter per refresh replaces the previous one, so rows always
						  // reflect the latest result rather than a merged list.
						  adapter = new ListadeTaxistas_Adaptador(ListaDeTaxistas.this, result, listView);
			              listView.setAdapter(adapter);
			
			              adapter.notifyDataSetChanged();
			               
		            	  if(dialogo != null)
		            	  {
		            		  dialogo.dismiss();
		            	  }
		            	  
		            	  // The handler is null once the screen is leaving or destroyed, so this
		            	  // check is what ends the polling chain.
		            	  if(handlerAtualizaListaDeTaxistas != null)
		            	  {
		            		  handlerAtualizaListaDeTaxistas.postDelayed(R_AtualizaListaDeTaxistas, tempo_atualizar_lista);
		            	  }
					}
					
	             }).execute();
				
			
		}  
			
	  	/**
	  	 * Shared by every callback above; each one dismisses it when non-null, which on later
	  	 * refreshes targets the dialog from the first load.
	  	 */
	  	private ProgressDialog dialogo = null;

		/**
		 * Reads the photo, distance and time from the tapped row's views rather than the Taxista
		 * itself. A cast failure, such as a drawable that isn't a BitmapDrawable, falls into the
		 * catch, which resumes loading instead of leaving the screen.
		 */
		@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int i, long l) 
			{
			 try 
			 {
			  
				 RelativeLayout frm =(RelativeLayout) view;
				 
				 ImageView imgvw = (ImageView) frm.findViewById(R.id.img_foto_taxista);
				 Bitmap fotoTaxista =  ((BitmapDrawable)imgvw.getDrawable()).getBitmap();
				 
				 TextView txt_distancia_estimada = (TextView) frm.findViewById(R.id.tv_distancia_estimada);
				 TextView txt_tempo = (TextView) frm.findViewById(R.id.tv_tempo);
				 
				 Taxista t = adapter.getItem(i);
				 
				 t.setFoto(fotoTaxista);
				 t.setdistanciaEstimada(txt_distancia_estimada.getText().toString());
				 t.settempoEstimado(txt_tempo.getText().toString());
			
				 solicitacao.setTaxista(t);
			     
				 // The stored "login" int is the client code; 0 means nobody is logged in, so the
				 // user goes to Login with "chamada_direta" as the previous screen.
				 SharedPreferences settings = getSharedPreferences("login", Context.MODE_PRIVATE);
				 final int storedPreference = settings.getInt("login", 0);
				  
				 // No payment method selected: only a warning is shown and the user stays on the
				 // list.
				 if(solicitacao.getDinheiro() ==  false && solicitacao.getDebito() == false && solicitacao.getCredito() == false)
			     {
			    	 CustomAplication.showDialogAlert(ListaDeTaxistas.this, getString(R.string.texto_atencao), getString(R.string.texto_aviso_nenhum_pagamento_selecionado), getString(R.string.texto_botao_ok), null);
			     }
			     else if( solicitacao.getDinheiro() && (solicitacao.getDebito() || solicitacao.getCredito()) )
			     {
						// Cash together with a card asks for confirmation; Yes proceeds exactly as
						// the final branch does, while No has no listener and leaves the user on
						// the list.
						CustomAplication.showDialogAlert(ListaDeTaxistas.this, getString(R.string.texto_atencao), getString(R.string.texto_aviso_forma_pagamento), getString(R.string.texto_sim),
			                new DialogInterface.OnClickListener() {
			                    @Override
			                    public void onClick(DialogInterface dialogInterface, int i) {
			                    	
			            			if (storedPreference != 0) 
			            			{
			            				// Polling is stopped and the handler nulled before
			            				// leaving, so a reply still in flight won't schedule
			            				// another refresh.
			            				handlerAtualizaListaDeTaxistas.removeCallbacks(R_AtualizaListaDeTaxistas);
										handlerAtualizaListaDeTaxistas = null;
										
										solicitacao.setCodCliente(storedPreference);
		            					startActivity(new Intent(ListaDeTaxistas.this, ConfirmacaoDiretaActivity.class));
								    	finish();
			            			}
			            			else
			            			{
			            				handlerAtualizaListaDeTaxistas.removeCallbacks(R_AtualizaListaDeTaxistas);
										handlerAtualizaListaDeTaxistas = null;
										
										startActivity(new Intent(ListaDeTaxistas.this, Login.class).putExtra("prev_activity", "chamada_direta"));
								    	finish(); 
			            			}
			                    	
			                    }
			                }, getString(R.string.texto_nao), null);
					}
			     	else
			     	{
		            	// Logged in: the stored code becomes the request's client code before the
		            	// confirmation screen opens.
		            	if (storedPreference != 0) 
		            	{
		            		handlerAtualizaListaDeTaxistas.removeCallbacks(R_AtualizaListaDeTaxistas);
							handlerAtualizaListaDeTaxistas = null;
							
							solicitacao.setCodCliente(storedPreference);
							startActivity(new Intent(ListaDeTaxistas.this, ConfirmacaoDiretaActivity.class));
					    	finish();
		            	}
		            	else
		            	{
		            		handlerAtualizaListaDeTaxistas.removeCallbacks(R_AtualizaListaDeTaxistas);
							handlerAtualizaListaDeTaxistas = null;
							
							startActivity(new Intent(ListaDeTaxistas.this, Login.class).putExtra("prev_activity", "chamada_direta"));
					    	finish(); 
		            	}
			     	}
				 
			 } catch (Exception e) {
						
				 // After a failed tap the refresh cycle goes on: it fetches now if no finger is
				 // down, otherwise it waits ten seconds.
				 CarregaListaDeTaxistas();
				}
			}

	    }
