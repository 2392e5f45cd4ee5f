/*
 * Shows the driver of the current ride from the shared CustomAplication request, and lets the
 * client call the driver, toggle them as a favorite, and send a 1 to 5 star rating with a comment.
 * onCreate binds the views, fills them through MostrarInfoTaxista, and wires four click handlers.
 * The rate button opens a blocking progress dialog and calls EnviarAvaliacao, which posts the form
 * asynchronously. Its callback closes that dialog on every outcome. Only a server code of 1 leads,
 * through the thanks dialog, to sair, which opens Principal and finishes this screen.
 */
package br.com.draroren.ziptaxi;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import br.com.draroren.ziptaxi.ent.Solicitacao;
import br.com.draroren.ziptaxi.ent.Taxista;
import br.com.draroren.ziptaxi.ent.cls_retorno;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class AvaliarActivity extends Activity {

	private TextView tv_nome_motorista;
	private TextView tv_tel_taxista_avaliar;
	private TextView tv_sair_avaliar;
	private TextView tv_favoritar_avaliar;
	private Button bt_avaliar;
	/**
	 * Starts false, is then set from the driver record, flipped by the favorite link, and sent as
	 * "1" or "0" with the rating.
	 */
	private Boolean flag_favoritar = false;
	private ImageView img_pess;
	private EditText edit_comentarios;
	private RatingBar ratingBar;
	/**
	 * Created on each send and dismissed in every branch of the response callback.
	 */
	private ProgressDialog progress;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.frm_avaliar);
		img_pess = (ImageView) findViewById(R.id.img_pess_avaliar);
		 edit_comentarios = (EditText) findViewById(R.id.edit_comentarios_avaliar);
		 ratingBar  = (RatingBar) findViewById(R.id.ratingBar_avaliar);
		tv_tel_taxista_avaliar = (TextView) findViewById(R.id.tv_tel_taxista_avaliar);
		tv_sair_avaliar = (TextView) findViewById(R.id.tv_sair_avaliar);
		tv_favoritar_avaliar = (TextView) findViewById(R.id.tv_favoritar_avaliar);
		bt_avaliar = (Button) findViewById(R.id.bt_avaliar);
		

		// Must come after the lookups of tv_favoritar_avaliar and tv_tel_taxista_avaliar, because
		// MostrarInfoTaxista writes to both.
		MostrarInfoTaxista();

		tv_tel_taxista_avaliar.setOnClickListener(
		new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				final String telefone = CustomAplication.getSolicitacao().getTaxista().getCelular();
				// An empty number skips the confirm dialog and only reports that no phone is
				// registered.
				if (!telefone.equalsIgnoreCase("")) {
					CustomAplication.showDialogAlert(AvaliarActivity.this, getString(R.string.texto_ligar), getString(R.string.texto_deseja_ligar_taxista), getString(R.string.texto_sim), new DialogInterface.OnClickListener() {
					

						@Override
						public void onClick(DialogInterface dialog, int which) {
							try {
								Intent intent = new Intent(Intent.ACTION_CALL);
								// ACTION_CALL dials at once rather than opening the dialer; any
								// exception from startActivity falls into the catch and shows the
								// unavailable dialog.
								intent.setData(Uri.parse("tel:" + telefone));
								startActivity(intent);
							} catch (Exception e) {
								CustomAplication.showDialogAlert(AvaliarActivity.this, getResources().getString(R.string.texto_indisponivel), getResources().getString(R.string.texto_nao_ha_aplicativo_instalado), getResources().getString(R.string.texto_botao_ok));
							}
						}
					}, getString(R.string.texto_nao), null);
				} else {
					CustomAplication.showDialogAlert(AvaliarActivity.this, getString(R.string.texto_indisponivel), getString(R.string.texto_nao_existem_telefones_cadastrados), getString(R.string.texto_botao_ok));
				}
			}
		});

		tv_sair_avaliar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sair();
			}
		});

		tv_favoritar_avaliar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Changes only local state and the icon; the server learns the choice only when
				// the rating is sent.
				flag_favoritar = !flag_favoritar;
				tv_favoritar_avaliar.setCompoundDrawablesWithIntrinsicBounds(0, 0, flag_favoritar ? R.drawable.favoritar_selec : R.drawable.favoritar, 0);
			}
		});

		bt_avaliar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				
				// The cast truncates the rating, so 2.5 stars becomes 2, and a half star becomes
				// 0, which is rejected here.
				int numberOfStars=(int)ratingBar.getRating();
				if(numberOfStars==0)
				{
					CustomAplication.showDialogAlert(AvaliarActivity.this, getString(R.string.texto_atencao), getString(R.string.texto_no_minimo_uma_estrela_tem_que_estar_marcada), getString(R.string.texto_botao_ok));
				}
				else
				{
					// Indeterminate and not cancelable (last argument false). It is dismissed in
					// the response handler.
					progress = ProgressDialog.show(AvaliarActivity.this, getResources().getString(R.string.texto_mensagem), getResources().getString(R.string.texto_carregando), true, false);
					EnviarAvaliacao();
				}
			}
		});
	}

	private void MostrarInfoTaxista() {
		
		Solicitacao ObjSol =CustomAplication.getSolicitacao();
		Taxista ObjTaxista=ObjSol.getTaxista();
		// The photo URL is the server base plus "FotosTaxistas/", the driver code and ".jpg"; for
		// code 42 the path ends in "FotosTaxistas/42.jpg".
		CarregaImagemApartirURL(CustomAplication.getStrServidor()+"FotosTaxistas/"+ObjTaxista.getCodTaxista()+".jpg");
		// Trimmed and compared ignoring case, so " 1 " marks the driver as a favorite and "0" or
		// any other text does not.
		flag_favoritar=ObjTaxista.getfavorito().trim().equalsIgnoreCase("1");
		
		tv_nome_motorista = (TextView) findViewById(R.id.tv_nome_motorista_avaliar);
		 tv_nome_motorista.setText(ObjTaxista.getNomeTaxi().toString());
		 
		 tv_favoritar_avaliar.setCompoundDrawablesWithIntrinsicBounds(0, 0, flag_favoritar ? R.drawable.favoritar_selec : R.drawable.favoritar, 0);
		
		 tv_tel_taxista_avaliar.setText(ObjTaxista.getCelular().toString());
		
	}
	public void CarregaImagemApartirURL(String fileUrl) {
		
		 // The download runs asynchronously, so the screen shows its texts before the photo
		 // arrives, and the callback then sets the bitmap.
		 new DownloadImagem(AvaliarActivity.this, fileUrl, new AsyncTaskCompleteListenerDownloadImage()  {
			 
			 @Override
			    public void onTaskComplete_DownloadImagem(Bitmap objbmp) {
				 try{
					 img_pess.setImageBitmap(objbmp);
				 }
				 catch(Exception e)
				 {
					e.getMessage().toString();
				 }
			 }
            }).execute();

	}
	
	
	
	
	private void EnviarAvaliacao() {
		
		
		List<NameValuePair> parametros = new ArrayList<NameValuePair>();
		// Reads the client code stored under key "login" in the "login" preferences, which
		// CadastrarCliente writes after a sign-in; 0 is sent when nothing is stored.
		int cod_cliente= getSharedPreferences("login",Context.MODE_PRIVATE).getInt("login",0);
		parametros.add(new BasicNameValuePair("cod_cliente",String.valueOf(cod_cliente)));
		parametros.add(new BasicNameValuePair("cod_taxista",String.valueOf(CustomAplication.getSolicitacao().getTaxista().getCodTaxista())));
		parametros.add(new BasicNameValuePair("comentario",edit_comentarios.getText().toString()));
		parametros.add(new BasicNameValuePair("cod_solicitacao",String.valueOf(CustomAplication.getSolicitacao().getId())));
		// Truncated the same way as the check in the button handler, so the value sent is always
		// the star count that passed it, from 1 up.
		parametros.add(new BasicNameValuePair("cod_avaliacao",String.valueOf((int)ratingBar.getRating())));
		parametros.add(new BasicNameValuePair("favorito",flag_favoritar?"1":"0"));
		
		String url_avaliacao;
		// Definir o Url Correto de acordo com Solicitacao Normal ou Expressa
		if(CustomAplication.getSolicitacao().getTipoSolicitacao()==1) // Normal
		{
			url_avaliacao=CustomAplication.getStrServidor()+getString(R.string.armazenar_avaliacao);
			
		}
		else //Expressa 
		{
			url_avaliacao=CustomAplication.getStrServidor()+getString(R.string.cliente_avaliacaoexpressa_criar_json);
		}

	    new AsyncHttpRequests_V3(AvaliarActivity.this,url_avaliacao , new AsyncTaskCompleteListener() {
			
			
			  @Override
		        public void onTaskComplete_async(cls_retorno objretorno) {
				  
				  String mensagem_erro;
					mensagem_erro = objretorno.getMens_Erro().toString();
					// An empty error text means the request got a response; the JSON is then
					// parsed and cod_retorno decides the outcome.
					if (mensagem_erro.trim().equalsIgnoreCase("")) {
	                       JsonParser  parser =new JsonParser();
						   JsonObject jsonObjectMain = parser.parse(objretorno.getStrJson()).getAsJsonObject();
	                       int codRetorno=jsonObjectMain.get("cod_retorno").getAsInt();
	                       
	                       if(codRetorno==1){
	                    	   progress.dismiss();
	                    	   CustomAplication.showDialogAlert(AvaliarActivity.this, getString(R.string.texto_obrigado),getString(R.string.texto_avaliacao_enviada_com_sucesso) , getString(R.string.texto_botao_ok),new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
                                      sair();
									}
								});  
	                       }
	                       else
	                       {
	                    	   // Not stored: says so, and the send button tries again.
	                    	   progress.dismiss();
	                    	   CustomAplication.showDialogAlert(AvaliarActivity.this, getString(R.string.texto_erro), getString(R.string.texto_houve_erro_ao_tentar_enviar_seu_cadastro), getString(R.string.texto_botao_ok));
	                       }
					
					}
					else
					{
						// A transport error says so too; the send button resends the rating,
						// rebuilding every parameter from the current screen state.
						progress.dismiss();
						CustomAplication.showDialogAlert(AvaliarActivity.this, getString(R.string.texto_falha_na_conexao), getString(R.string.texto_conecte_se_e_tente_novamente), getString(R.string.texto_botao_ok));
					}
			  }
			}).execute(parametros);	
	}
	/**
	 * Tags the intent with prev_activity "avaliar_activity" and finishes, so this screen does not
	 * stay behind Principal.
	 */
	private void sair() {
		startActivity(new Intent(AvaliarActivity.this, Principal.class).putExtra("prev_activity", "avaliar_activity"));
		finish();
	}

	/**
	 * Back is swallowed, so the screen is left only through sair, from the exit link or the
	 * success dialog.
	 */
	@Override
	public void onBackPressed() {
	}
}
