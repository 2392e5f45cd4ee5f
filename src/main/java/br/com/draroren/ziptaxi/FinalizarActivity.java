/*
 * Shows the final stage of a ride: the chosen driver's phone number, a map that keeps recentring
 * on the client, and buttons to finish the ride or report not boarding. onCreate reads the driver
 * from CustomAplication's current Solicitacao, sets up the map and starts a Handler loop that
 * recentres the camera every 3 seconds until onDestroy removes it. Finishing clears parts of the
 * stored address, drops the pending-request flag and opens AvaliarActivity. Reporting not boarding
 * posts the request id to the server and then offers cancellation reasons that lead back to
 * Principal or ListaDeTaxistas.
 */
package br.com.draroren.ziptaxi;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import br.com.draroren.ziptaxi.ent.Endereco;
import br.com.draroren.ziptaxi.ent.Solicitacao;
import br.com.draroren.ziptaxi.ent.Taxista;
import br.com.draroren.ziptaxi.ent.cls_retorno;
import br.com.draroren.ziptaxi.util.Util;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class FinalizarActivity extends FragmentActivity  {
	private Button bt_nao_embarquei, bt_finalizar;
	private TextView tv_tel_taxista_finalizar;
	private GoogleMap mapa;
	Handler handlerPegaPosicaoAtualCliente = null;
	/**
	 * Removes any pending copy of itself before running, so at most one update stays queued;
	 * PegaPosicaoAtualCliente schedules the next run.
	 */
	private Runnable R_PegaPosicaoAtualCliente = new Runnable() {
		public void run() {
			handlerPegaPosicaoAtualCliente
					.removeCallbacks(R_PegaPosicaoAtualCliente);
			PegaPosicaoAtualCliente();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.frm_finalizar);

		// pega o taxista selecionado
		Taxista obj = CustomAplication.getSolicitacao().getTaxista();

		// exibe o número de telefone :
		tv_tel_taxista_finalizar = (TextView) findViewById(R.id.tv_tel_taxista_finalizar);
		tv_tel_taxista_finalizar.setText(obj.getCelular());

		bt_nao_embarquei = (Button) findViewById(R.id.bt_nao_embarquei_finalizar);
		bt_nao_embarquei.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The OK button gets no listener; only the second button runs NaoEmbarquei.
				CustomAplication
						.showDialogAlert(
								FinalizarActivity.this,
								getString(R.string.texto_atencao),
								getString(R.string.texto_mensagem_nao_embarquei),
								getString(R.string.texto_botao_ok),
								null,
								getString(R.string.texto_quero_cancelar),
								new android.content.DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface arg0,
											int arg1) {
										NaoEmbarquei();
									}
								});
			}
		});

		bt_finalizar = (Button) findViewById(R.id.bt_finalizar);
		bt_finalizar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Blanks the number and reference of the shared request's address, stores the
				// request back in CustomAplication and clears flag_sol_pendente before moving on
				// to the rating screen.
				Solicitacao objSOL = CustomAplication.getSolicitacao();
				Endereco objend = objSOL.getEndereco();
				objend.setNumero("");
				objend.setReferencia("");
				CustomAplication.flag_sol_pendente = false;
				objSOL.setEndereco(objend);
				CustomAplication.setSolicitacao(objSOL);
				startActivity(new Intent(FinalizarActivity.this,
						AvaliarActivity.class));
				FinalizarActivity.this.finish();
			}
		});
		tv_tel_taxista_finalizar = (TextView) findViewById(R.id.tv_tel_taxista_finalizar);
		tv_tel_taxista_finalizar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final String telefone = CustomAplication.getSolicitacao()
						.getTaxista().getCelular();
				// An empty number shows an unavailable notice instead of the call prompt.
				if (!telefone.equalsIgnoreCase("")) {
					CustomAplication.showDialogAlert(
							FinalizarActivity.this,
							getString(R.string.texto_ligar),
							getString(R.string.texto_deseja_ligar_taxista),
							getString(R.string.texto_sim),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									Intent intent;
									// ACTION_CALL places the call directly; any exception while
									// building or starting the intent shows the no-app notice
									// instead.
									try {
										intent = new Intent(
												Intent.ACTION_CALL);
										intent.setData(Uri.parse("tel:"
												+ telefone));
										startActivity(intent);
									} catch (Exception e) {
										CustomAplication
												.showDialogAlert(
														FinalizarActivity.this,
														getResources()
																.getString(
																		R.string.texto_indisponivel),
														getResources()
																.getString(
																		R.string.texto_nao_ha_aplicativo_instalado),
														getResources()
																.getString(
																		R.string.texto_botao_ok));
									}
								}
							},
							getString(R.string.texto_nao),
							null);
				} else {
					CustomAplication
							.showDialogAlert(
									FinalizarActivity.this,
									getString(R.string.texto_indisponivel),
									getString(R.string.texto_nao_existem_telefones_cadastrados),
									getString(R.string.texto_botao_ok));
				}

			}
		});
		// chama a configuração do mapa
		ConfiguraMapa();
		// chama método para pegar a posição atual do cliente
		PegaPosicaoAtualCliente();
		// The handler is created after the first PegaPosicaoAtualCliente call, so that call
		// schedules nothing; this postDelayed starts the loop one second later.
		handlerPegaPosicaoAtualCliente = new Handler();
		handlerPegaPosicaoAtualCliente.postDelayed(
				R_PegaPosicaoAtualCliente, 1000);
		
		// Shows the receipt reminder through showTemporaryDialogAlert with 5000 as its duration
		// argument.
		CustomAplication.showTemporaryDialogAlert(FinalizarActivity.this,
				getString(R.string.texto_mensagem_recibo),5000);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removing the callbacks and nulling the handler ends the loop; a run already in progress
		// sees null and does not reschedule.
		if (handlerPegaPosicaoAtualCliente != null) {
			handlerPegaPosicaoAtualCliente
					.removeCallbacks(R_PegaPosicaoAtualCliente);
			handlerPegaPosicaoAtualCliente = null;
		}
	}

	private void ConfiguraMapa() {
		mapa = ((SupportMapFragment) getSupportFragmentManager()
				.findFragmentById(R.id.Meu_Mapa_finalizar)).getMap();
		mapa.setMyLocationEnabled(true);
		mapa.getUiSettings().setZoomControlsEnabled(false);
	}

	private void PegaPosicaoAtualCliente() {
		// Util supplies the client's current position; moveCamera jumps there at zoom level 15
		// without animation.
		LatLng coordenadas = Util.PegaPosicaoAtualCliente(this);
		// faz um mover de câmera para a posição do cliente e dá um zoom no
		// mapa:
		mapa.moveCamera(CameraUpdateFactory.newLatLngZoom(coordenadas, 15));
		// define um time para executar o método novamente:
		if (handlerPegaPosicaoAtualCliente != null) {
			handlerPegaPosicaoAtualCliente.postDelayed(
					R_PegaPosicaoAtualCliente, 3000);
		}

	}
	
	/**
	 * Empty override, so the back key does nothing here; the user must either finish the ride or
	 * report not boarding.
	 */
	@Override
	public void onBackPressed() {
		
	}

	/**
	 * Reports that the client did not board. On a transport error it says so, and the button
	 * sends it again; on any reply the reason list opens.
	 */
	private void NaoEmbarquei() {

		// parâmetros para a URL:
		List<NameValuePair> parametros = new ArrayList<NameValuePair>();
		// The server receives only the current request's id.
		parametros.add(new BasicNameValuePair("cod_solicitacao", String
				.valueOf((CustomAplication.getSolicitacao().getId()))));
		// inicia a classe Async e define os parâmetros para envios e retornos:
		AsyncHttpRequests_V3 conexao = new AsyncHttpRequests_V3(this,
				CustomAplication.getStrServidor()
						+ getString(R.string.cliente_naoembarquei_criar),
				new AsyncTaskCompleteListener() {
					@Override
					public void onTaskComplete_async(cls_retorno objretorno) {

						if (objretorno.getMens_Erro().equalsIgnoreCase("")) {
							CancelarChamada();
						} else {
							CustomAplication.showDialogAlert(FinalizarActivity.this,
									getString(R.string.texto_falha_na_conexao),
									getString(R.string.texto_conecte_se_e_tente_novamente),
									getString(R.string.texto_botao_ok));
						}

					}
				});

		conexao.execute(parametros);
	}

	private void CancelarChamada() {

		// The chosen reason is not sent anywhere; every choice leads to the same navigation in
		// abrirDialogoCancelamento.
		String opcoes_cancelar[] = {
				getString(R.string.texto_taxi_vai_demorar_muito),
				getString(R.string.texto_taxi_nao_chegou),
				getString(R.string.texto_eu_me_atrasei),
				getString(R.string.texto_outro_motivo) };
		abrirDialogoCancelamento(opcoes_cancelar);

	}

	public void abrirDialogoCancelamento(String[] items) {
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1, items);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		// Captured when the list is built: 0 returns to Principal and any other value returns to
		// ListaDeTaxistas; both paths finish this screen.
		final int tp_sol = CustomAplication.getSolicitacao().getTipoSolicitacao();

		builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// verifica se a solicitação foi por direcionada ou todos
				if (tp_sol == 0) {
					startActivity(new Intent(FinalizarActivity.this,
							Principal.class));
					FinalizarActivity.this.finish();
				} else {
					startActivity(new Intent(FinalizarActivity.this,
							ListaDeTaxistas.class));
					FinalizarActivity.this.finish();
				}

			}
		});
		builder.show();

	}

}
