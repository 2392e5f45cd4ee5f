/*
 * Shows the confirmation screen for a direct call to one chosen driver and sends that call to the
 * server. On creation it binds the views, then fills the map and labels from the request held by
 * CustomAplication, which must already carry an address and a driver. The reference label opens a
 * text dialog that overwrites it. The call button reads that label, posts the request through
 * AsyncHttpRequests_V3, and then acts on the code the server returns: it either stores the new
 * request id and opens the waiting screen or shows an alert. Back, from the on-screen label or the
 * system key, returns to the driver list.
 */
package br.com.draroren.ziptaxi;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.InputType;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import br.com.draroren.ziptaxi.ent.Endereco;
import br.com.draroren.ziptaxi.ent.Solicitacao;
import br.com.draroren.ziptaxi.ent.cls_retorno;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class ConfirmacaoDiretaActivity extends FragmentActivity {
    /**
     * Filled once in ConfiguraSolicitacao; lbl_num is hidden when the street name is short enough
     * to carry the number in lbl_endereco.
     */
    private TextView txt_nome_taxista, txt_referencia, lbl_endereco, lbl_num, txt_ano, tv_marca_veiculo, tv_distancia_estimada,
            tv_tempo_estimado, tvContagemRating, tvMediasAceitas;

    private ImageView img_foto_taxista;
    private Button bt_pedir_taxi;
    /**
     * Assigned in ConfiguraMapa and used by ConfiguraSolicitacao to place the camera, so it must
     * be set before that method runs.
     */
    private GoogleMap mapa;
    private RatingBar ratingBar;
    private ProgressBar progressBar;
    private TextView bt_voltar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.frm_confirmacao_direta);

        txt_nome_taxista = (TextView) findViewById(R.id.txt_nome_taxista_confirmacao_direta);
        tv_marca_veiculo = (TextView) findViewById(R.id.tv_marca_veiculo_confirmacao_direta);
        txt_ano = (TextView) findViewById(R.id.txt_ano_confirmacao_direta);
        tv_distancia_estimada = (TextView) findViewById(R.id.tv_distancia_estimada_confirmacao_direta);
        tv_tempo_estimado = (TextView) findViewById(R.id.tv_tempo_estimado_confirmacao_direta);
        lbl_endereco     = (TextView) findViewById(R.id.lbl_endereco_confirmacao_direta);
        txt_referencia   = (TextView) findViewById(R.id.txt_referencia_confirmacao_direta);
        progressBar = (ProgressBar) findViewById(R.id.progressBar_confirmacao_direta);
        ratingBar = (RatingBar) findViewById(R.id.ratingBar_confirmacao_direta);
        tvContagemRating = (TextView) findViewById(R.id.tv_rating_confirmacao_direta);
        tvMediasAceitas = (TextView) findViewById(R.id.tv_medias_aceitas_confirmacao_direta);
        lbl_num = (TextView) findViewById(R.id.lbl_num_endereco_confirmacao_direta);

        // Keeps the keyboard closed on entry; text is only typed in the reference dialog, which
        // opens the keyboard itself.
        InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(txt_referencia.getWindowToken(), 0);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        txt_referencia.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The clicked view is passed as the target, so the dialog writes straight back
                // into txt_referencia.
                abrirDialogoComEdit(ConfirmacaoDiretaActivity.this, InputType.TYPE_CLASS_TEXT,getResources().getString(R.string.texto_referencia), v);

            }
        });

        bt_voltar = (TextView) findViewById(R.id.tv_voltar_confirmacao_direta);
        bt_voltar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the driver list and finishes this screen, so this screen does not stay on
                // the back stack.
                startActivity(new Intent(ConfirmacaoDiretaActivity.this, ListaDeTaxistas.class));
                finish();
            }
        });

        bt_pedir_taxi = (Button) findViewById(R.id.bt_pedir_taxi_confirmacao_direta);
        bt_pedir_taxi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FazChamadaDireta();
            }
        });

        // Order matters: ConfiguraSolicitacao calls mapa.moveCamera, and mapa is null until
        // ConfiguraMapa has run.
        ConfiguraMapa();
        ConfiguraSolicitacao();
    }

    /**
     * Turns the map into a fixed picture of the pickup point. The location dot stays on, but the
     * gestures, zoom controls and my-location button are all off. The camera is placed later by
     * ConfiguraSolicitacao.
     */
    private void ConfiguraMapa() {
        // pegando o mapa do fragment
        mapa = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.Meu_Mapa_confirmacao_direta)).getMap();

        mapa.setMyLocationEnabled(true);
        mapa.getUiSettings().setMyLocationButtonEnabled(false);
        mapa.getUiSettings().setZoomControlsEnabled(false);
        mapa.getUiSettings().setAllGesturesEnabled(false);
    }

    /**
     * Copies the shared request into the views. Street, number and reference are read with
     * toString() and no null check, so they must be set. Each driver text field is skipped when
     * null, which leaves the layout's default text in place.
     */
    private void ConfiguraSolicitacao()
    {
        Solicitacao objsol = CustomAplication.getSolicitacao();
        lbl_endereco.setText(objsol.getEndereco().getLogradouro().toString());
        lbl_num.setText(objsol.getEndereco().getNumero().toString());

        // A street of up to 24 characters gets the number appended in the same label, with
        // wrap-content size and no ellipsis, and lbl_num is hidden. Example: "Rua das Flores" has
        // 14 characters, so lbl_endereco shows "Rua das Flores, 120". A 30-character name keeps
        // the number in lbl_num.
        if (objsol.getEndereco().getLogradouro().toString().length()  <= 24)
        {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) lbl_endereco.getLayoutParams();
            layoutParams.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
            layoutParams.height = RelativeLayout.LayoutParams.WRAP_CONTENT;

            lbl_endereco.setText(objsol.getEndereco().getLogradouro().toString() + ", " + objsol.getEndereco().getNumero().toString());
            lbl_endereco.setEllipsize(null);
            lbl_endereco.setLayoutParams(layoutParams);
            lbl_num.setVisibility(View.GONE);
        }

        txt_referencia.setText(objsol.getEndereco().getReferencia().toString());
        if (CustomAplication.getSolicitacao().getTaxista().getNomeTaxi() != null) {
            txt_nome_taxista.setText(CustomAplication.getSolicitacao().getTaxista().getNomeTaxi().toString());
        }

        if (CustomAplication.getSolicitacao().getTaxista().getModelo() != null) {
            tv_marca_veiculo.setText(CustomAplication.getSolicitacao().getTaxista().getModelo().toString());
        }

        if (CustomAplication.getSolicitacao().getTaxista().getAno() != null) {
            txt_ano.setText(CustomAplication.getSolicitacao().getTaxista().getAno().toString());
        }

        if (CustomAplication.getSolicitacao().getTaxista().getdistanciaEstimada() != null) {
            tv_distancia_estimada.setText(CustomAplication.getSolicitacao().getTaxista().getdistanciaEstimada().toString());
        }

        if (CustomAplication.getSolicitacao().getTaxista().gettempoEstimado() != null) {
            tv_tempo_estimado.setText(CustomAplication.getSolicitacao().getTaxista().gettempoEstimado().toString());
        }

        // The bar colour follows the acceptance average: up to 25 is red, 26 to 50 is yellow, and
        // anything above is green. Example: 40 gives a yellow bar at 40 and the label "40%".
        if ( CustomAplication.getSolicitacao().getTaxista().getMediaAceitas() <= 25) {
            progressBar.setProgressDrawable(getResources().getDrawable(R.drawable.red_progress_lista_taxistas));
        } else if (CustomAplication.getSolicitacao().getTaxista().getMediaAceitas() >= 26 &&
                CustomAplication.getSolicitacao().getTaxista().getMediaAceitas() <= 50) {
            progressBar.setProgressDrawable(getResources().getDrawable(R.drawable.yellow_progress_lista_taxistas));
        } else {
            progressBar.setProgressDrawable(getResources().getDrawable(R.drawable.green_progress_lista_taxistas));
        }

        progressBar.setProgress(CustomAplication.getSolicitacao().getTaxista().getMediaAceitas());
        int mediasAceitas = CustomAplication.getSolicitacao().getTaxista().getMediaAceitas();
        // %% prints a literal percent sign after the number.
        tvMediasAceitas.setText( String.format("%s%%", mediasAceitas) );

        // The stars come from getAvaliacao, and the label beside them shows the count from
        // getAvaliacoes.
        ratingBar.setRating( CustomAplication.getSolicitacao().getTaxista().getAvaliacao() );
        tvContagemRating.setText( String.valueOf(CustomAplication.getSolicitacao().getTaxista().getAvaliacoes()) );

        img_foto_taxista = (ImageView) findViewById(R.id.img_foto_taxista_confirmacao_direta);
        img_foto_taxista.setImageBitmap(CustomAplication.getSolicitacao().getTaxista().getFoto());
        // Centres the fixed map on the request origin at zoom level 15.
        mapa.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(CustomAplication.getSolicitacao().getOrigemLat(),
                CustomAplication.getSolicitacao().getOrigemLng()), 15));
    }

    /**
     * Posts the direct call for the chosen driver. The progress dialog is indeterminate and not
     * cancellable, so the screen stays blocked until the callback dismisses it.
     */
    private void FazChamadaDireta() {
        Solicitacao objsol = CustomAplication.getSolicitacao();
        Endereco e = objsol.getEndereco();
        // Builds "street,number,district", and the street passes through CharFilter.replaceSpecial
        // before it is joined.
        String address = String.format("%s,%s,%s", CharFilter.replaceSpecial(e.getLogradouro().replaceAll(" ", " ")), e.getNumero(), e.getBairro());

        final ProgressDialog progress = ProgressDialog.show(this
                , getString(R.string.texto_aguarde)
                , getString(R.string.texto_enviando_solicitacao_por_favor_aguarde), true,false);

        // The endpoint is the configured server base followed by the path in the
        // solicitacao_enviar string resource.
        String url = CustomAplication.getStrServidor() + getString(R.string.solicitacao_enviar);

        List<NameValuePair> parametros = new ArrayList<NameValuePair>();
        parametros.add(new BasicNameValuePair("cod_cliente", String.valueOf(CustomAplication.getSolicitacao().getCodCliente())));
        parametros.add(new BasicNameValuePair("cod_taxista", String.valueOf(CustomAplication.getSolicitacao().getTaxista().getCodTaxista())));
        parametros.add(new BasicNameValuePair("enderecoOrigem", address));
        // The reference sent is the one shown, as typed through the reference dialog; the
        // Endereco keeps it for the screens that follow.
        e.setReferencia(txt_referencia.getText().toString());
        parametros.add(new BasicNameValuePair("referencia", e.getReferencia()));
        parametros.add(new BasicNameValuePair("origemLongitude", String.valueOf(CustomAplication.getSolicitacao().getOrigemLng())));
        parametros.add(new BasicNameValuePair("origemLatitude", String.valueOf(CustomAplication.getSolicitacao().getOrigemLat())));
        // Each option flag is sent as "1" when set and "0" otherwise.
        parametros.add(new BasicNameValuePair("debito", objsol.getDebito() ? "1" : "0"));
        parametros.add(new BasicNameValuePair("credito", objsol.getCredito() ? "1" : "0"));
        parametros.add(new BasicNameValuePair("cadeirante", objsol.getCadeirante() ? "1" : "0"));
        parametros.add(new BasicNameValuePair("animal_estimacao", objsol.getAnimal_estimacao() ? "1" : "0"));
        parametros.add(new BasicNameValuePair("idioma_ingles", objsol.getIdioma_ingles()? "1" : "0"));
        parametros.add(new BasicNameValuePair("idioma_espanhol", objsol.getIdioma_espanhol()? "1" : "0"));

        // Chama Async Task para enviar
        new AsyncHttpRequests_V3(this, url, new AsyncTaskCompleteListener() {
            @Override
            public void onTaskComplete_async(cls_retorno objretorno) {
                // Dismissed before branching, so every path closes this dialog.
                progress.dismiss();

                // An empty error message means the server answered. Any other message says the
                // connection failed; the call button sends the request again.
                if (objretorno.getMens_Erro().equalsIgnoreCase(""))
                {
                    //trata o retorno de json
                    JsonParser parser = new JsonParser();
                    // The body is read as a JSON object holding an integer cod_retorno.
                    JsonObject  objRetorno = parser.parse(objretorno.getStrJson()).getAsJsonObject();
                    int Cod_Retorno = objRetorno.get("cod_retorno").getAsInt();

                    // A positive code is the id the server gave the new request. It is stored on
                    // the shared Solicitacao before the waiting screen opens.
                    if (Cod_Retorno > 0) {
                        // atualiza solicitação
                        Solicitacao solicitacao = CustomAplication.getSolicitacao();
                        solicitacao.setId(Cod_Retorno);
                        CustomAplication.setSolicitacao(solicitacao);

                        // muda de activity
                        startActivity(new Intent(ConfirmacaoDiretaActivity.this, AguardandoDiretaActivity.class));
                        finish();
                    }

                    // -3 shows the driver-cancellation message, and the user goes back to the
                    // driver list only after pressing OK.
                    if (Cod_Retorno == -3)
                    {
                        CustomAplication.showDialogAlert(ConfirmacaoDiretaActivity.this, getString(R.string.texto_titulo_ops), getString(R.string.texto_mensagem_cancelamento_taxista), getString(R.string.texto_botao_ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                startActivity(new Intent(ConfirmacaoDiretaActivity.this, ListaDeTaxistas.class));
                                finish();
                            }
                        });
                    }

                    // These three codes say the server could not take it now; the call button tries
                    // again. Zero, and codes below -4, do nothing: the dialog is gone and the user
                    // stays on this screen.
                    if (Cod_Retorno == -1 || Cod_Retorno == -2 || Cod_Retorno == -4) {
                        CustomAplication.showDialogAlert(ConfirmacaoDiretaActivity.this, getString(R.string.texto_mensagem), getString(R.string.texto_erro_servidor), getString(R.string.texto_botao_ok));
                    }

                } else {
                    CustomAplication.showDialogAlert(ConfirmacaoDiretaActivity.this, getString(R.string.texto_falha_na_conexao), getString(R.string.texto_conecte_se_e_tente_novamente), getString(R.string.texto_botao_ok));
                }
            }
        }).execute(parametros);
    }

    /**
     * Opens a small dialog with a title and one text field of the given input type. The field
     * starts empty, not with the current text. Only the send button copies the typed text into
     * viewTarget, which must be a TextView; cancelling leaves the target unchanged. The soft
     * keyboard is forced up after the dialog shows, because onCreate kept it hidden.
     */
    public void abrirDialogoComEdit(Context context, int inputType,String titulo,final View viewTarget) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        final View v = View.inflate(context, R.layout.frm_popup_com_edit, null);
        final EditText edit_popup     = (EditText) v.findViewById(R.id.edit_popup);
        TextView     tv_titulo        = (TextView) v.findViewById(R.id.tv_titulo_popup);

        tv_titulo.setText(titulo);
        edit_popup.setInputType(inputType);

        builder.setView(v);
        builder.setCancelable(true);
        builder.setNeutralButton(getResources().getString(R.string.texto_enviar),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        TextView tvTarget = (TextView) viewTarget;
                        tvTarget.setText(edit_popup.getText());
                    }
                });
        AlertDialog alerta = builder.create();
        alerta.show();

        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    /**
     * System back does the same as the on-screen back label: it opens the driver list and finishes
     * this screen.
     */
    @Override
    public void onBackPressed() {
        // Acao ao pressionar o botao voltar do android
        startActivity(new Intent(ConfirmacaoDiretaActivity.this, ListaDeTaxistas.class));
        finish();
    }
}
