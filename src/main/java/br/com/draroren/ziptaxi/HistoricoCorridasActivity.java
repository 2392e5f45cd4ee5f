/*
 * Shows the logged-in client's ride history for a selected date, which the user picks by month and
 * year, fetched from the server into a ListView. The chosen date lives in the calendar field.
 * onCreate shows it in a label, and the calendar icon opens a picker with the day field hidden. A
 * picked date updates calendar and the label and re-runs atualizaHistoricoCorridas, which onResume
 * also calls. That method posts the client code and the date asynchronously, refills the shared
 * taxistasHistorico list and binds it through the inner adapter, which formats each row. The
 * popupIsShowing flag keeps the response handler from opening a second alert while one is open.
 */
package br.com.draroren.ziptaxi;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import br.com.draroren.ziptaxi.ent.TaxistaHistorico;
import br.com.draroren.ziptaxi.ent.cls_retorno;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class HistoricoCorridasActivity extends Activity {	

	private Handler handler;
	private ProgressBar progress;	
	private TextView tvHistoricoCorridas;
	private TextView tvVoltarCorridas;
	private ImageView imgCalendarioHistoricoCorridas;
	private ListView listViewHistorico;

	private Calendar calendar;
	/**
	 * Month names from R.array.meses, indexed by Calendar.MONTH (0 to 11), so the array needs at
	 * least twelve entries.
	 */
	private static String[] meses;
	private TextView tvMesAno;
	/**
	 * Formatter built by the last returnDateString call; each call replaces it with one for the
	 * requested pattern.
	 */
	private static SimpleDateFormat sdf;

	/**
	 * Kept as a field so the date-change listener created inside abreCalendario can retitle the
	 * dialog it belongs to.
	 */
	private DatePickerDialog dialog;

	/**
	 * Single list instance handed to every adapter this activity creates; it is cleared and
	 * refilled in place, so adapters see the change after notifyDataSetChanged.
	 */
	private List<TaxistaHistorico> taxistasHistorico = new ArrayList<TaxistaHistorico>();

	/**
	 * Set when a response alert opens and reset by that alert's buttons, so repeated refreshes
	 * don't stack alerts.
	 */
	private boolean popupIsShowing = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);			
		setContentView(R.layout.frm_historico_corridas);
		// Holds the selected date; it starts at the current time and drives the label, the
		// picker's initial values and the data parameter sent to the server.
		calendar = Calendar.getInstance(Locale.getDefault());

		handler = new Handler();
		progress = (ProgressBar) findViewById(R.id.progressBar_historico);
		tvVoltarCorridas = (TextView)findViewById(R.id.tv_voltar__historico);
		tvHistoricoCorridas = (TextView) findViewById(R.id.tv_historico_de_corridas);
		imgCalendarioHistoricoCorridas = (ImageView) findViewById(R.id.img_calendario_historico_corridas);
		listViewHistorico = (ListView) findViewById(R.id.lv_historico_historico);

		meses = getResources().getStringArray(R.array.meses);
		tvMesAno = (TextView)findViewById(R.id.tv_mes_ano_historico);		
		// The label is the month name, then the texto_de string, then the year; for example, month
		// index 2 shows the third array entry.
		tvMesAno.setText(meses[calendar.get(Calendar.MONTH)]+ getString(R.string.texto_de)+calendar.get(Calendar.YEAR));

		Display display = getWindowManager().getDefaultDisplay();  

		// Screens 240 pixels wide or narrower get header texts of size 15 so they fit.
		if(display.getWidth() <= 240){
			tvVoltarCorridas.setTextSize(15); 
			tvHistoricoCorridas.setTextSize(15); 
		}

		tvVoltarCorridas.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(HistoricoCorridasActivity.this, PerfilLogadoActivity.class));
				finish();
			}
		});	

		imgCalendarioHistoricoCorridas.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {				
				// The arguments are the visibilities for day, month and year, so the picker shows
				// only month and year.
				abreCalendario(View.GONE,View.VISIBLE,View.VISIBLE);
			}
		});

	}

	@Override
	protected void onResume() {				
		super.onResume();
		// Runs on first start right after onCreate, and again each time the activity returns to
		// the foreground, so the list is refetched every time.
		atualizaHistoricoCorridas();	
	}

	/**
	 * day, month and year are View visibility constants applied to the picker's matching spinner
	 * fields.
	 */
	public void abreCalendario(int day,int month, int year){

		dialog = new DatePickerDialog(this,onDateSetListener, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
		dialog.setCancelable(true);
		dialog.setTitle(meses[calendar.get(Calendar.MONTH)]+ getString(R.string.texto_de) +calendar.get(Calendar.YEAR));

		// Acessa o DatePicker interno por reflexão para ocultar/exibir os campos de dia, mês e ano
		try { 
			// mDatePicker is a private field of DatePickerDialog; reaching it lets the code
			// install its own date-change listener and find the spinner views.
			Field mDatePicker = dialog.getClass().getDeclaredField("mDatePicker"); 
			mDatePicker.setAccessible(true); 
			DatePicker mDatePickerInstance = (DatePicker)mDatePicker.get(dialog); 
			// Re-initialising with the calendar values installs a listener that retitles the
			// dialog as the user scrolls, using the same month-and-year format as the label.
			mDatePickerInstance.init(
					calendar.get(Calendar.YEAR), 
					calendar.get(Calendar.MONTH), 
					calendar.get(Calendar.DAY_OF_MONTH),
					new DatePicker.OnDateChangedListener(){
						@Override
						public void onDateChanged(DatePicker view, int year,int monthOfYear, int dayOfMonth) {
							dialog.setTitle(meses[monthOfYear]+ getString(R.string.texto_de)+ year);						
						}

					}); 

			// On newer Android the spinners live in the DatePicker's delegate (field mDelegate).
			Object campos = mDatePickerInstance;
			for (Field f : DatePicker.class.getDeclaredFields()) {
				if (f.getName().equals("mDelegate")) {
					f.setAccessible(true);
					campos = f.get(mDatePickerInstance);
				}
			}
			// Fields are matched by both the Spinner and the Picker names so either naming is
			// covered; a field that is not found stays visible.
			Field[] datePickerFields = campos.getClass().getDeclaredFields(); 
			for (Field datePickerField : datePickerFields) { 
				String nameField = datePickerField.getName();
				datePickerField.setAccessible(true);
				if (nameField.equals("mDaySpinner") || nameField.equals("mDayPicker")){
					View dayPicker = (View)datePickerField.get(campos);
					dayPicker.setVisibility(day);
				}
				if (nameField.equals("mMonthSpinner") || nameField.equals("mMonthPicker")){
					View monthPicker = (View)datePickerField.get(campos);
					monthPicker.setVisibility(month);
				}
				if (nameField.equals("mYearSpinner") || nameField.equals("mYearPicker")){
					View yearPicker = (View)datePickerField.get(campos);
					yearPicker.setVisibility(year);	
				}
			} 

		} catch (Exception e) { 
			e.printStackTrace(); 
		} 
		dialog.show();
	}

	private DatePickerDialog.OnDateSetListener onDateSetListener = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear,int dayOfMonth) {
			// The day is whatever the hidden day field holds, which is the day the picker was
			// opened with unless the picker changed it.
			calendar.set(year, monthOfYear, dayOfMonth);	
			tvMesAno.setText(meses[monthOfYear]+ getString(R.string.texto_de)+ String.valueOf(year));
			atualizaHistoricoCorridas();
		}
	};	

	/**
	 * Sends the client code and the selected date to the history endpoint and acts on codRetorno
	 * in the callback; the progress bar stays visible until the callback runs.
	 */
	public void atualizaHistoricoCorridas(){
		
		progress.setVisibility(View.VISIBLE);		
		
		// Buscar histórico de corridas do cliente
		SharedPreferences shared = getSharedPreferences("login", Context.MODE_PRIVATE);
		// Client code saved under the key login; when none is stored this is 0, and 0 is still
		// sent.
		int codCliente = shared.getInt("login",0);
		List<NameValuePair> parametros = new ArrayList<NameValuePair>();
		parametros.add(new BasicNameValuePair("cod_cliente",String.valueOf(codCliente)));
		// The date is sent as yyyy-MM-dd: four-digit year, two-digit month and two-digit day
		// joined by hyphens.
		parametros.add(new BasicNameValuePair("data",returnDateString("yyyy-MM-dd", calendar.getTime())));
		new AsyncHttpRequests_V3(this, CustomAplication.getStrServidor()+ getResources().getString(R.string.cliente_historico_chamadas_retorno), new AsyncTaskCompleteListener() {
			@Override
			public void onTaskComplete_async(cls_retorno objretorno) {	
				progress.setVisibility(View.GONE);
				// An empty error message means getStrJson holds a JSON object with codRetorno; any
				// non-empty message leads to the retry alert below.
				if(objretorno.getMens_Erro().equals("")){
					Gson objJson = new Gson();
					JsonParser parser 		= new JsonParser();
					JsonObject objJsonServ  = parser.parse(objretorno.getStrJson()).getAsJsonObject();	

					int codRetorno = objJsonServ.get("codRetorno").getAsInt();
					// Only codes 1, -2 and -3 are handled; any other code leaves the list
					// unchanged, with the progress bar already hidden.
					switch (codRetorno) {
					case 1: //Sucesso ao fazer a chamada
						JsonArray jsonArrayHistorico = objJsonServ.get("listahistorico").getAsJsonArray();	
						// Cleared before refilling so rides from the previous date don't remain;
						// Gson maps each array element to a TaxistaHistorico.
						taxistasHistorico.clear();
						for (JsonElement obj : jsonArrayHistorico) {
							TaxistaHistorico taxistaHistorico = objJson.fromJson(obj, TaxistaHistorico.class);		
							taxistasHistorico.add(taxistaHistorico);
						}
						if(taxistasHistorico.size()>0){
							// A new adapter is attached on every non-empty result, and each one
							// wraps the same list.
							AdapterHistoricoCorridas adapterHistorico = new AdapterHistoricoCorridas(HistoricoCorridasActivity.this, taxistasHistorico);
							listViewHistorico.setAdapter(adapterHistorico);
							adapterHistorico.notifyDataSetChanged();
						}else if(listViewHistorico.getAdapter() != null){
							// The attached adapter's list was just emptied: it is told so.
							((AdapterHistoricoCorridas) listViewHistorico.getAdapter()).notifyDataSetChanged();
						}
						break;	

					case -2: //não há chamadas efetuadas pelo cliente	
						if(!popupIsShowing){
							popupIsShowing = true;
								// The alert opens 1000 ms later; its OK button empties the list
								// and attaches a fresh adapter so the previous rides disappear.
								handler.postDelayed(new Runnable(){
									@Override
									public void run() {
										CustomAplication.showDialogAlert(HistoricoCorridasActivity.this, getResources().getString(R.string.texto_mensagem), getString(R.string.texto_nenhum_historico_encontrado), getResources().getString(R.string.texto_botao_ok), new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												dialog.dismiss();
												popupIsShowing = false;
												taxistasHistorico.clear();
												AdapterHistoricoCorridas adapterHistorico = new AdapterHistoricoCorridas(HistoricoCorridasActivity.this, taxistasHistorico);
												listViewHistorico.setAdapter(adapterHistorico);
												adapterHistorico.notifyDataSetChanged();
											}
										});
									}								
								}, 1000);								
						}						
						break;
						
					case -3:
						if(!popupIsShowing){
							popupIsShowing = true;
							// Two-button alert: OK only closes it, while cancel opens
							// PerfilLogadoActivity and finishes this one.
							CustomAplication.showDialogAlert(HistoricoCorridasActivity.this, getResources().getString(R.string.texto_mensagem), getResources().getString(R.string.texto_erro_nenhum_historico_encontrado), getResources().getString(R.string.texto_botao_ok), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();									
									popupIsShowing = false;
								}
							},
							getResources().getString(R.string.texto_cancelar), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();											
									popupIsShowing = false;
									startActivity(new Intent(HistoricoCorridasActivity.this, PerfilLogadoActivity.class));
									finish();
								}
							});
						}	
						break;
					}	
				}else{
					if(!popupIsShowing){
						popupIsShowing = true;
						// The first button clears the flag and calls atualizaHistoricoCorridas
						// again, so a second failure can alert again; cancel returns to
						// PerfilLogadoActivity.
						CustomAplication.showDialogAlert(HistoricoCorridasActivity.this, getResources().getString(R.string.texto_erro_atualizar), getResources().getString(R.string.texto_erro_atualizar_lista_historico), getResources().getString(R.string.texto_atualizar), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								popupIsShowing = false;
								atualizaHistoricoCorridas();
							}
						},
						getResources().getString(R.string.texto_cancelar), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();													
								popupIsShowing = false;
								startActivity(new Intent(HistoricoCorridasActivity.this, PerfilLogadoActivity.class));
								finish();
							}
						});
					}					
				}
			}
		}).execute(parametros);
	}

	/**
	 * Static so the inner adapter can call it through the class name; it formats with the pt-BR
	 * locale and keeps the formatter in sdf.
	 */
	private static String returnDateString(String padrao,Date data) {
		sdf = new SimpleDateFormat(padrao, 	new Locale("pt","br"));
		return sdf.format(data); 

	}

	// Converte uma data no formato "yyyy-MM-dd HH:mm:ss" em Date
	public Date retornaData(String data) {
		Date d =  new Date();
		// Parts are read by fixed position: year 0-3, month 5-6, day 8-9, hour 11-12, minute
		// 14-15, second 17-18. Input shorter than 19 characters throws
		// StringIndexOutOfBoundsException, and non-digits throw NumberFormatException.
		String diaData = data.substring(8, 10);
		String mesData = data.substring(5, 7);
		String anoData = data.substring(0, 4);
		String horaData = data.substring(11, 13);
		String minData = data.substring(14, 16);
		String segData = data.substring(17, 19);
		int dia = Integer.valueOf(diaData);
		// Calendar months are zero-based, so the text 03 becomes 2.
		int mes = Integer.valueOf(mesData) - 1;
		int ano = Integer.valueOf(anoData);
		int hora = Integer.valueOf(horaData);
		int min = Integer.valueOf(minData);
		int seg = Integer.valueOf(segData);
		Calendar calendarData = Calendar.getInstance(Locale.getDefault());
		// The parts are read in the device's default time zone, because the Calendar comes from
		// getInstance.
		calendarData.set(ano, mes, dia, hora, min, seg);
		d = calendarData.getTime();
		return d;
	}

	@Override
	public void onBackPressed() {
		// Back opens PerfilLogadoActivity and finishes this screen instead of returning to
		// whatever screen came before.
		startActivity(new Intent(this, PerfilLogadoActivity.class));
		finish();		
	}

	/**
	 * Binds the history list to rows of linha_historico_corridas; it holds the list by reference,
	 * so the activity's clears and refills show after notifyDataSetChanged.
	 */
	public class AdapterHistoricoCorridas extends BaseAdapter {

		private List<TaxistaHistorico> taxistaHistoricos;
		private Context context;

		public AdapterHistoricoCorridas(Context context,List<TaxistaHistorico> itens){
			this.context = context;
			this.taxistaHistoricos = itens;
		}

		@Override
		public int getCount() {
			return taxistaHistoricos.size();
		}

		@Override
		public TaxistaHistorico getItem(int position) {
			return taxistaHistoricos.get(position);
		}

		@Override
		public long getItemId(int position) {			
			// The row id is the driver code of that ride.
			return taxistaHistoricos.get(position).getCodTaxista();
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			ViewHolder holder;

			// A recycled row already carries its ViewHolder in its tag, so inflation and the
			// findViewById lookups run only for new rows.
			if (view == null){
				LayoutInflater inflater = LayoutInflater.from(context);
				view = inflater.inflate(R.layout.linha_historico_corridas, null);

				holder = new ViewHolder();				
				holder.tvNomeTaxistaHistorico = (TextView) view.findViewById(R.id.tv_nome_taxista_linha_corrida);
				holder.tvEnderecoTaxistaHistorico = (TextView) view.findViewById(R.id.tv_endereco_linha_corrida);
				holder.tvDataHistorico= (TextView) view.findViewById(R.id.tv_data_linha_corrida);
				holder.ratingHistorico = (RatingBar) view.findViewById(R.id.ratingBar_linha_corrida);
				view.setTag(holder);
			}else{
				holder = (ViewHolder) view.getTag();
			}

			TaxistaHistorico item = getItem(position);			 
			holder.tvNomeTaxistaHistorico.setText(item.getNomeTaxista());
			holder.tvEnderecoTaxistaHistorico.setText(item.getEnderecoTaxista());
			// The server's date text is parsed by retornaData and then shown as dd/MM/yyyy HH:mm.
			holder.tvDataHistorico.setText(HistoricoCorridasActivity.returnDateString("dd/MM/yyyy HH:mm", retornaData(item.getData())));
			holder.ratingHistorico.setRating(item.getAvaliacao());
			
			return view;
		}

		private class ViewHolder{				
			private RatingBar ratingHistorico;
			private TextView tvEnderecoTaxistaHistorico ;
			private TextView tvDataHistorico;
			private TextView tvNomeTaxistaHistorico;

		}
	}

}
