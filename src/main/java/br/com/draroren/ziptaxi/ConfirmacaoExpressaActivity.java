/*
 * Shows the confirmation screen for an express call and hands the request on to the waiting
 * screen. It fills a fixed map and the address labels from the shared request, and lets the user
 * overwrite the reference through a text dialog. On the call button it checks the payment choices
 * before pedir_taxi. pedir_taxi sends the user to login when no client code is saved; otherwise it
 * writes the client code and reference onto the request and opens AguardandoExpressaActivity.
 */
package br.com.draroren.ziptaxi;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import br.com.draroren.ziptaxi.ent.Endereco;
import br.com.draroren.ziptaxi.ent.Solicitacao;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

public class ConfirmacaoExpressaActivity extends FragmentActivity {

    /**
     * Taken from CustomAplication once, when the activity object is built. The payment checks read
     * it, and pedir_taxi writes the client code and address through this reference.
     */
    private Solicitacao solicitacao = CustomAplication.getSolicitacao();
    private TextView txt_referencia,lbl_endereco,lbl_num;
    private GoogleMap mapa;
    private Button bt_chamar_taxi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.frm_confirmacao_expressa);

        txt_referencia= (TextView) findViewById(R.id.txt_referencia_confirmacao_expressa);
        lbl_endereco  = (TextView) findViewById(R.id.lbl_endereco_confirmacao_expressa);
        lbl_num = (TextView) findViewById(R.id.lbl_num_endereco_confirmacao_expressa);

        // ConfiguraMapa must run first, since ConfiguraSolicitacao moves the map camera.
        ConfiguraMapa();
        ConfiguraSolicitacao();

        bt_chamar_taxi = (Button) findViewById(R.id.bt_chamar_taxi_confirmacao_expressa);
        bt_chamar_taxi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // With no payment form chosen, a warning is shown and nothing else happens. With
                // cash together with debit or credit, the user is asked, and pedir_taxi runs only
                // on yes. Example: cash and credit together show the question, while credit alone
                // goes straight to pedir_taxi.
                if (!solicitacao.getDinheiro() && !solicitacao.getDebito() && !solicitacao.getCredito()) {
                    CustomAplication.showDialogAlert(ConfirmacaoExpressaActivity.this,
                            getString(R.string.texto_atencao),
                            getString(R.string.texto_aviso_nenhum_pagamento_selecionado),
                            getString(R.string.texto_botao_ok),
                            null);

                } else if (solicitacao.getDinheiro() && (solicitacao.getDebito() || solicitacao.getCredito())) {

                    CustomAplication.showDialogAlert(ConfirmacaoExpressaActivity.this, getString(R.string.texto_atencao), getString(R.string.texto_aviso_forma_pagamento), getString(R.string.texto_sim), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            pedir_taxi();
                        }
                    }, getString(R.string.texto_nao),null);

                } else {
                    pedir_taxi();
                }
            }
        });

        txt_referencia.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                abrirDialogoComEdit(ConfirmacaoExpressaActivity.this, InputType.TYPE_CLASS_TEXT,getResources().getString(R.string.texto_referencia), v);

            }
        });
    }

    private void pedir_taxi()
    {
        // Reads the client code saved under "login". The default 0 means nothing is saved, and
        // that case sends the user to Login tagged with prev_activity = confirmacao_expressa.
        int CodCliente = getSharedPreferences("login", MODE_PRIVATE).getInt("login", 0);

        if (CodCliente != 0)
        {
            // The request's client code is replaced only when it differs from the saved one.
            if (CustomAplication.getSolicitacao().getCodCliente() != CodCliente)
            {
                solicitacao.setCodCliente(CodCliente);
            }

            // An empty reference keeps the one already on the address; otherwise the trimmed text
            // replaces it.
            if (!txt_referencia.getText().toString().equalsIgnoreCase(""))
            {
                Endereco objEnd = CustomAplication.getSolicitacao().getEndereco();
                objEnd.setReferencia(txt_referencia.getText().toString().trim());
                solicitacao.setEndereco(objEnd);
            }
            CustomAplication.flag_sol_pendente = false;
            startActivity(new Intent(ConfirmacaoExpressaActivity.this, AguardandoExpressaActivity.class));
            finish();
        } else {
            startActivity(new Intent(ConfirmacaoExpressaActivity.this, Login.class).putExtra("prev_activity", "confirmacao_expressa"));
            finish();

        }
    }

    /**
     * Same fixed map as the direct screen: the location dot is on, and the controls and gestures
     * are all off.
     */
    private void ConfiguraMapa() {
        // pegando o mapa do fragment
        mapa = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.Meu_Mapa_confirmacao_expressa)).getMap();
        mapa.setMyLocationEnabled(true);
        mapa.getUiSettings().setZoomControlsEnabled(false);
        mapa.getUiSettings().setMyLocationButtonEnabled(false);
        mapa.getUiSettings().setAllGesturesEnabled(false);
    }

    private void ConfiguraSolicitacao() {
        Solicitacao objsol = CustomAplication.getSolicitacao();
        lbl_endereco.setText(objsol.getEndereco().getLogradouro().toString());
        lbl_num.setText(objsol.getEndereco().getNumero().toString());

        // A street of up to 24 characters carries the number in one label, and lbl_num is hidden.
        // Longer names keep the two labels apart. Example: "Rua A" becomes "Rua A, 10".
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
        lbl_endereco.requestFocus();
        txt_referencia.setText(objsol.getEndereco().getReferencia().toString());
        mapa.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(CustomAplication.getSolicitacao().getOrigemLat(),
                CustomAplication.getSolicitacao().getOrigemLng()), 15));
    }

    /**
     * Leaving this screen opens Principal and finishes this one.
     */
    private void voltar() {
        startActivity(new Intent(ConfirmacaoExpressaActivity.this,Principal.class));
        finish();
    }

    /**
     * Same dialog as on the direct screen. The send button copies the text into viewTarget, which
     * must be a TextView, and the keyboard is forced open.
     */
    public void abrirDialogoComEdit(Context context, int inputType,String titulo,final View viewTarget) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        final View v = View.inflate(context, R.layout.frm_popup_com_edit, null);
        final EditText edit_popup   = (EditText) v.findViewById(R.id.edit_popup);
        TextView tv_titulo  = (TextView) v.findViewById(R.id.tv_titulo_popup);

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

    @Override
    public void onBackPressed() {
        // Acao ao pressionar o botao voltar do android
        voltar();
    }

}
