/*
 * Main map screen for a taxi customer. It centres a map on the device's position and
 * reverse-geocodes the camera's centre through the Google geocoding service to fill the street
 * label. It also polls the app's server for available taxis, drawing them as markers and showing
 * the express and direct counts on two buttons. Touch callbacks from TouchableWrapper and the
 * flag_touch field decide when camera moves trigger a new lookup. When a button passes validation
 * and its count is above zero, polling stops, a Solicitacao built from logradouro, bairro, the
 * typed fields and coordenadas is stored in CustomAplication, and the next screen replaces this
 * one.
 */
package br.com.draroren.ziptaxi;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import br.com.draroren.ziptaxi.ent.Endereco;
import br.com.draroren.ziptaxi.ent.Solicitacao;
import br.com.draroren.ziptaxi.ent.Taxista;
import br.com.draroren.ziptaxi.ent.cls_retorno;
import br.com.draroren.ziptaxi.util.Util;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Gets finger down and up events on the map through the two TouchableWrapper interfaces; onTouchUp
 * resolves the address under the centre.
 */
public class Principal extends FragmentActivity implements
        TouchableWrapper.TouchActionDown, TouchableWrapper.TouchActionUp {
    private GoogleMap mapa;
    private TextView lbl_endereco_principal;
    private EditText txt_numero;
    private EditText txt_referencia;
    private Button bt_expressa;
    private Button bt_direta;
    private String logradouro;
    private String bairro;
    private String numero;
    /**
     * Last geocoding URL sent; an identical URL skips the request, and an empty value marks a
     * failed lookup whose retry is still wanted.
     */
    private String url_anterior = "";
    /**
     * Cleared on touch down and set by PegaEndereco, so camera changes while a finger is down are
     * ignored and those after release each trigger a lookup.
     */
    private Boolean flag_touch = false;
    /**
     * Centre point shared by the taxi poll and the stored request; set at start and after each
     * address lookup.
     */
    private LatLng coordenadas = null;
    /**
     * Both counts stay 0 until a poll succeeds (tot_dir by Java's default), so either button only
     * shows the no-taxis alert before that.
     */
    private int tot_exp = 0;
    private int tot_dir;

    /**
     * A null handler means polling has stopped; the response handler checks it before posting the
     * next poll, which ends the loop even with a request in flight.
     */
    Handler handlerCarregaTaxistasNoMapa = null;

    // Periodically reloads the available taxis around the current coordinates
    private Runnable R_CarregaTaxistasNoMapa = new Runnable() {
        @Override
        public void run() {
            // Drops any other queued copy so only one poll is pending; the next one is posted when
            // this poll's response arrives.
            handlerCarregaTaxistasNoMapa
                    .removeCallbacks(R_CarregaTaxistasNoMapa);

            CarregaTaxistasNoMapa(coordenadas);
        }
    };

    /**
     * Binds the views, keeps the soft keyboard hidden, restores number and reference from the last
     * stored request and resets both button labels to zero.
     */
    private void Referencias() {
        lbl_endereco_principal = (TextView) findViewById(R.id.lbl_endereco_principal);
        txt_numero = (EditText) findViewById(R.id.txt_numero_principal);

        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(txt_numero.getWindowToken(), 0);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        txt_referencia = (EditText) findViewById(R.id.txt_referencia_principal);
        bt_expressa = (Button) findViewById(R.id.bt_expressa_principal);
        bt_direta = (Button) findViewById(R.id.bt_direta_principal);

        txt_numero.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean retorno = false;

                // Enter on key down hides the keyboard and consumes the event; every other key
                // returns false and is handled normally.
                if (event.getAction() == KeyEvent.ACTION_DOWN)
                    if (keyCode == KeyEvent.KEYCODE_ENTER) {
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(txt_numero.getWindowToken(), 0);

                        retorno = true;
                    }
                return retorno;
            }
        });

        // Restores the fields only while fechou_app is false; onBackPressed sets it true. Both
        // fields are read from the same stored Endereco.
        if (!CustomAplication.fechou_app) {
            if (CustomAplication.getSolicitacao().getEndereco() != null)
                txt_numero.setText(CustomAplication.getSolicitacao().getEndereco().getNumero().toString().trim());

            if (CustomAplication.getSolicitacao().getEndereco() != null)
                txt_referencia.setText(CustomAplication.getSolicitacao().getEndereco().getReferencia().toString().trim());
        }

        txt_numero.requestFocus();

        // Zero counts are shown until the first poll answers.
        bt_direta.setText("0   ");
        bt_expressa.setText("0 " + getString(R.string.texto_bt_expressa));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // On the first launch the stored flag is 0: it is set to 1 with a synchronous commit and
        // ComoFuncionaActivity opens, so later launches skip it.
        SharedPreferences primeiravez = getSharedPreferences("PrimeiraVez", MODE_PRIVATE);
        int v_primeiravez = primeiravez.getInt("primeiravez", 0);

        if (v_primeiravez == 0) {
            primeiravez.edit().putInt("primeiravez", 1).commit();
            startActivity(new Intent(this, ComoFuncionaActivity.class));
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.frm_principal);

        // Without Play services none of the views, map, listeners or polling are set up.
        if (Util.isGooglePlayInstalled(this)) {
            Referencias();

            ConfiguraMapa();

            PegaPosicaoAtualCliente();

            bt_expressa.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {

                    if (Validacao()) {
                        if (tot_exp == 0)
                            CustomAplication.showDialogAlert(Principal.this, getString(R.string.texto_atencao), getString(R.string.texto_nao_ha_taxistas_para_atender_a_chamada_expressa),
                                    getString(R.string.texto_botao_ok));
                        else {
                            // Polling stops before the screen finishes so no further poll is
                            // posted for it.
                            removerHandlersCallbacks();
                            // Type 0 marks an express request; the direct button passes 1.
                            SetaValoresDaSolicitacao(0);
                            startActivity(new Intent(Principal.this, ConfirmacaoExpressaActivity.class));
                            finish();
                        }
                    }
                }
            });

            bt_direta.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {

                    if (Validacao()) {
                        if (tot_dir == 0)
                            CustomAplication.showDialogAlert(Principal.this, getString(R.string.texto_atencao), getString(R.string.texto_nao_ha_taxistas_para_atender_a_chamada_direta),
                                    getString(R.string.texto_botao_ok));
                        else {
                            removerHandlersCallbacks();
                            SetaValoresDaSolicitacao(1);
                            startActivity(new Intent(Principal.this, ListaDeTaxistas.class));
                            finish();
                        }
                    }
                }
            });

            // Only a warning; the screen stays usable and Validacao checks the network again on
            // each button press.
            if (!Util.isNetworkAvailable(Principal.this))
                CustomAplication.showDialogAlert(Principal.this, getString(R.string.texto_erro_sem_conexao),
                        getString(R.string.texto_conecte_se_e_tente_novamente), getString(R.string.texto_botao_ok));

            // First poll 3000 ms after creation; later ones are posted from
            // RetornoCarregaTaxistasNoMapa.
            handlerCarregaTaxistasNoMapa = new Handler();
            handlerCarregaTaxistasNoMapa.postDelayed(R_CarregaTaxistasNoMapa, 3000);
        }
    }

    /**
     * A second call does nothing, since the handler is nulled after its callback is removed.
     */
    private void removerHandlersCallbacks() {
        if (handlerCarregaTaxistasNoMapa != null) {
            handlerCarregaTaxistasNoMapa
                    .removeCallbacks(R_CarregaTaxistasNoMapa);
            handlerCarregaTaxistasNoMapa = null;
        }
    }

    @Override
    protected void onDestroy() {
        removerHandlersCallbacks();
        super.onDestroy();
    }

    /**
     * Checks in order, network, then a non-empty number, then a label that is not the
     * invalid-location text; the first failure shows its dialog and returns false.
     */
    private Boolean Validacao() {
        Boolean validou = true;

        if (!Util.isNetworkAvailable(Principal.this)) {
            CustomAplication.showDialogAlert(Principal.this, getString(R.string.texto_erro_sem_conexao),
                    getString(R.string.texto_conecte_se_e_tente_novamente), getString(R.string.texto_botao_ok));
            validou = false;
        } else {
            if (txt_numero.getText().toString().equals("")) {
                txt_numero.requestFocus();
                CustomAplication.showDialogAlert(Principal.this, getString(R.string.texto_numero_invalido),
                        getString(R.string.texto_por_favor_digite_o_numero_exato_do_endereco), getString(R.string.texto_botao_ok));
                validou = false;
            } else if (lbl_endereco_principal.getText().toString().equalsIgnoreCase(getString(R.string.texto_localizacao_invalida))) {
                CustomAplication.showDialogAlert(Principal.this, getString(R.string.texto_atencao),
                        getString(R.string.texto_localizacao_invalida), getString(R.string.texto_botao_ok));
                validou = false;
            }
        }
        return validou;
    }

    private void ConfiguraMapa() {
        mapa = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(
                R.id.Meu_Mapa_principal)).getMap();
        mapa.setMyLocationEnabled(true);
        mapa.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        mapa.getUiSettings().setZoomControlsEnabled(false);

        mapa.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            public boolean onMarkerClick(Marker marker) {
                // Returning true consumes the click, so the map only shows the info window and
                // does not run its default handling.
                marker.showInfoWindow();
                return true;
            }
        });

        mapa.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
            public void onCameraChange(CameraPosition position) {
                // Uses the fragment's current camera rather than the passed position.
                if (flag_touch) {
                    PegaEndereco(getMap().getMap().getCameraPosition());
                }
            }
        });
    }

    @Override
    public void onTouchDown(MotionEvent point) {
        // Camera moves after this are ignored until onTouchUp calls PegaEndereco.
        flag_touch = false;
    }

    @Override
    public void onTouchUp(MotionEvent point) {
        PegaEndereco(getMap().getMap().getCameraPosition());
    }

    /**
     * Stores the new centre, starts the address lookup and re-arms flag_touch for following camera
     * changes.
     */
    private void PegaEndereco(CameraPosition cameraPosition) {
        coordenadas = cameraPosition.target;
        MostraBalaoComEndereco(cameraPosition.target);
        flag_touch = true;
    }

    @Override
    public void onBackPressed() {
        // Static flags in CustomAplication let the next launch skip field restoration; the
        // activity then finishes without starting another.
        CustomAplication.fechou_app = true;
        CustomAplication.FezSplash = false;
        finish();
    }

    private void MostraBalaoComEndereco(final LatLng cameraPosition) {
        // While the lookup runs the label shows the identifying text and the number field is
        // hidden until a result comes back.
        lbl_endereco_principal.setText(R.string.texto_ident_localizacao);

        txt_numero.setVisibility(View.GONE);

        txt_numero.requestFocus();

        List<NameValuePair> parametros = new ArrayList<NameValuePair>();

        parametros.add(new BasicNameValuePair("X", "X"));

        // Each coordinate is cut to its first 9 characters, so -23.550520 becomes "-23.55052" and
        // 45.1234567 becomes "45.123456"; a shorter one, such as -22.9, stays whole. The minus sign
        // uses one position, giving southern or western values one decimal fewer.
        String lat = String.valueOf(cameraPosition.latitude), lng = String.valueOf(cameraPosition.longitude);
        final String url = "http://maps.googleapis.com/maps/api/geocode/json?sensor=true&latlng="
                + lat.substring(0, Math.min(9, lat.length())) + ","
                + lng.substring(0, Math.min(9, lng.length()));

        // The truncation above makes small moves give the same URL, so repeated camera events for
        // one spot send a single request.
        if (!url_anterior.equalsIgnoreCase(url)) {
            url_anterior = url;
            AsyncHttpRequests_V3 req_http = new AsyncHttpRequests_V3(this, url, new AsyncTaskCompleteListener() {

                @Override
                public void onTaskComplete_async(cls_retorno objretorno) {

                    lbl_endereco_principal.setText(R.string.texto_ident_localizacao);

                    // An empty error message marks success; any other value takes the retry
                    // branch.
                    if (objretorno.getMens_Erro().equalsIgnoreCase("")) {
                        String Endereco = "", Bairro = "";

                        Gson gson = new Gson();

                        GoogleGeoCodeResponse result = gson.fromJson(objretorno.getStrJson(), GoogleGeoCodeResponse.class);

                        try {
                            // Only the first three components of the first result are searched;
                            // for example with street_number, route and neighborhood, route is
                            // found at i = 1.
                            for (int i = 0; i <= 2; i++) {

                                // An empty results array, fewer than three components or a null
                                // field throws here and lands in the outer catch, which shows the
                                // invalid-location text.
                                if (result.results[0].address_components[i].types[0].toString().equalsIgnoreCase("route")) {
                                    Endereco = result.results[0].address_components[i].short_name.toString();
                                    break;
                                }

                            }

                            // Without a route, use the bus station name, cut before "próximo"
                            if (Endereco.equalsIgnoreCase("")) {
                                for (int i = 0; i <= 2; i++) {

                                    if (result.results[0].address_components[i].types[0].toString().equalsIgnoreCase("bus_station")) {
                                        String nomeDoPonto = result.results[0].address_components[i].short_name.toString();

                                        // For a stop named "Rua A próximo ao 10" the text before
                                        // "próximo" gives "Rua A"; without that word the whole
                                        // name is kept.
                                        int posproximo = nomeDoPonto.indexOf("próximo");

                                        if (posproximo == -1)
                                            posproximo = nomeDoPonto.length();

                                        try {
                                            Endereco = nomeDoPonto.substring(0, posproximo).trim();
                                        } catch (Exception e) {
                                            e.getMessage().toString();
                                        }
                                        break;
                                    }
                                }
                            }

                            // Neighborhood is searched in the same three components whatever the
                            // street search found.
                            for (int i = 0; i <= 2; i++) {

                                if (result.results[0].address_components[i].types[0].toString().equalsIgnoreCase("neighborhood")) {
                                    Bairro = result.results[0].address_components[i].short_name.toString();
                                    break;
                                }
                            }

                            lbl_endereco_principal.setText(Endereco);
                            // logradouro is replaced on every successful lookup, even by an empty
                            // string when neither a route nor a bus station was found.
                            logradouro = Endereco;

                            // With no neighborhood found, bairro keeps its previous value.
                            if (!Bairro.equalsIgnoreCase(""))
                                bairro = Bairro;

                            txt_numero.setVisibility(View.VISIBLE);

                            // An empty field gets focus; otherwise its trimmed text goes to
                            // numero, which the taxi poll sends as part of the origin address.
                            if (txt_numero.getText().toString().trim().equals(""))
                                txt_numero.requestFocus();
                            else
                                numero = txt_numero.getText().toString().trim();

                            if (lbl_endereco_principal.getText().toString().trim().equalsIgnoreCase(","))
                                lbl_endereco_principal.setText(R.string.texto_localizacao_invalida);
                        } catch (Exception e) {
                            lbl_endereco_principal.setText(R.string.texto_localizacao_invalida);
                        }
                    } else {
                        // Failed: the same point is asked again a second later, unless the map
                        // has moved on meanwhile.
                        url_anterior = "";
                        lbl_endereco_principal.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Retries only while no newer request has set url_anterior and the
                                // activity is not finishing.
                                if (url_anterior.equals("") && !isFinishing())
                                    MostraBalaoComEndereco(cameraPosition);
                            }
                        }, 1000);
                    }
                }
            });
            req_http.execute(parametros);
        }
    }

    /**
     * Sends the origin address and the centre to the server; the response handler schedules the
     * next poll.
     */
    private void CarregaTaxistasNoMapa(final LatLng cameraPosition) {
        List<NameValuePair> parametros = new ArrayList<NameValuePair>();

        // Java formats null fields as "null", so logradouro "Rua A", numero unset and bairro
        // "Centro" give "Rua A, null, Centro".
        String enderecoOrigem = String.format("%s, %s, %s", logradouro, numero, bairro);

        parametros.add(new BasicNameValuePair("enderecoOrigem", enderecoOrigem));

        // Full-precision coordinates are sent here, unlike the truncated ones in the geocoding
        // URL.
        parametros.add(new BasicNameValuePair("latitude", String.valueOf(cameraPosition.latitude)));
        parametros.add(new BasicNameValuePair("longitude", String.valueOf(cameraPosition.longitude)));

        AsyncHttpRequests_V3 req_http = new AsyncHttpRequests_V3(this, CustomAplication.getStrServidor() + getString(R.string.taxis_disponiveis),
                new AsyncTaskCompleteListener() {

                    @Override
                    public void onTaskComplete_async(cls_retorno objretorno) {
                        RetornoCarregaTaxistasNoMapa(objretorno.getStrJson().toString().trim());
                    }
                });
        req_http.execute(parametros);
    }

    private void RetornoCarregaTaxistasNoMapa(String ObjJson) {
        // An empty response skips parsing but still reaches the re-post below, so polling
        // continues.
        if (!ObjJson.equalsIgnoreCase("")) {
            JsonParser parser = new JsonParser();

            JsonObject jObject = parser.parse(ObjJson).getAsJsonObject();
            int codRetorno = jObject.get("codRetorno").getAsInt();

            // A codRetorno of zero or less keeps the previous markers and counts.
            if (codRetorno > 0) {
                JsonArray jArray = jObject.get("IDTaxi").getAsJsonArray();

                // All markers are removed before redrawing, so the map shows only the taxis in
                // this response.
                mapa.clear();

                for (JsonElement e : jArray) {
                    Taxista t = new Gson().fromJson(e, Taxista.class);

                    // Each element becomes one marker with the taxi name as title and model plus
                    // plate as snippet.
                    if (t != null) {
                        MarkerOptions markerOptions = new MarkerOptions();
                        markerOptions.title(t.getNomeTaxi());
                        markerOptions.snippet(String.format("%s %s", t.getModelo(), t.getPlaca()));
                        markerOptions.position(new LatLng(t.getLat(), t.getLng()));
                        markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.icone_taxi));
                        mapa.addMarker(markerOptions);
                    }
                }

                tot_dir = jObject.get("tot_dir").getAsInt();
                bt_direta.setText(tot_dir + "   ");

                tot_exp = jObject.get("tot_exp").getAsInt();
                bt_expressa.setText(tot_exp + " " + getString(R.string.texto_bt_expressa));
            }
        }

        // Schedules the next poll 3000 ms after this response, only while polling has not been
        // stopped.
        if (handlerCarregaTaxistasNoMapa != null)
            handlerCarregaTaxistasNoMapa.postDelayed(R_CarregaTaxistasNoMapa, 3000);
    }

    /**
     * Builds the request that the next screen reads from CustomAplication; TipoSolicitacao is 0
     * for express and 1 for direct.
     */
    private void SetaValoresDaSolicitacao(int TipoSolicitacao) {
        Solicitacao objSOL = new Solicitacao();
        objSOL.setTipoSolicitacao(TipoSolicitacao);

        SharedPreferences salvarlogin = getSharedPreferences("login", MODE_PRIVATE);
        int clientId = salvarlogin.getInt("login", 0);
        // A stored id of 0 is treated as no saved login, and the client code is left unset.
        if (clientId != 0)
            objSOL.setCodCliente(clientId);

        Endereco objendereco = new Endereco();

        objendereco.setLogradouro(logradouro);

        // The number is read straight from the field, not from numero, so a number typed after the
        // last lookup is still used.
        objendereco.setNumero(txt_numero.getText().toString());

        objendereco.setReferencia(txt_referencia.getText().toString());

        objendereco.setBairro(bairro);

        objSOL.setEndereco(objendereco);

        // coordenadas must be non-null here; it is set at start and on every address lookup.
        objSOL.setOrigemLat(coordenadas.latitude);
        objSOL.setOrigemLng(coordenadas.longitude);

        CustomAplication.setSolicitacao(objSOL);
    }

    private void PegaPosicaoAtualCliente() {
        // The device position sets the centre used by the first lookup and the first poll.
        coordenadas = Util.PegaPosicaoAtualCliente(this);

        // Moves the camera without animation to zoom 15 and looks up the address for that same
        // point.
        mapa.moveCamera(CameraUpdateFactory.newLatLngZoom(coordenadas, 15));
        MostraBalaoComEndereco(coordenadas);
    }

    /**
     * Gets the map fragment each time rather than holding it in a field; the camera listener and
     * onTouchUp read the position through it.
     */
    private SupportMapFragment getMap() {
        return (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.Meu_Mapa_principal);
    }

}
