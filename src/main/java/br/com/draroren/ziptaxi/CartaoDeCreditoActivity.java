/*
 * Collects credit card details on a form whose birth and expiry dates are picked from a
 * DatePickerDialog opened by tapping a calendar icon. One Calendar, calendario, holds the last
 * picked date: it seeds each new dialog and its title, and the date-set listener writes it back.
 * Through reflection, abrirCalendario hides the picker's day field when the expiry date is wanted.
 * The listener then checks that same day field to decide which EditText receives the date. Back,
 * by text link or hardware key, returns to PerfilLogadoActivity and closes this screen.
 */
package br.com.draroren.ziptaxi;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.Locale;

public class CartaoDeCreditoActivity extends Activity {
	
	private TextView tv_voltar_cartao, tv_salvar_cartao, tv_completar;
	private EditText edit_dt_nascimento, edit_dt_validade;
	private ImageView img_calendario_dt_nascimento, img_calendario_dt_validade;
	
	/**
	 * Starts at the current date and is overwritten on every pick, so the next dialog opens on the
	 * last chosen date.
	 */
	private Calendar calendario;
	
	private DatePickerDialog datePicker;
	/**
	 * Shared by both calendar icons, so the date's target is found from the dialog's own state
	 * rather than from which icon was tapped.
	 */
	private DatePickerDialog.OnDateSetListener myDateListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {
            calendario.set(year, month, day);
            
            // A hidden day field means the picker was opened for the card's expiry date
    		Object campos = camposDoDatePicker(view);
    		// Only fields named as a day spinner or day picker are acted on; if neither name is
    		// found, no EditText is filled.
    		Field[] dayPickerFields = campos.getClass().getDeclaredFields();
    		for (Field datePickerField : dayPickerFields) {
    			if (datePickerField.getName().equals("mDayPicker") || datePickerField.getName().equals("mDaySpinner")) {
    				
    				datePickerField.setAccessible(true);
    				try {
    					Object dayPicker = datePickerField.get(campos);
    					View v = (View) dayPicker;
						if (v.getVisibility() == View.GONE) {
							// Expiry is written as month/year with the zero-based month shifted by
							// one, so month index 0 gives "1/" followed by the year.
							edit_dt_validade.setText((calendario.get(Calendar.MONTH) + 1) + "/" + calendario.get(Calendar.YEAR));
						} else {
							// Birth date is written as day/month/year with no zero padding, for
							// example "5/3/" followed by the year.
							edit_dt_nascimento.setText(calendario.get(Calendar.DAY_OF_MONTH) + "/" + (calendario.get(Calendar.MONTH)+1) + "/" + calendario.get(Calendar.YEAR));
						}
					} catch (IllegalAccessException e) {
						e.printStackTrace();
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
					}
					
    			}
			}
        }
    };
    
	/**
	 * Indexed directly by Calendar.MONTH (0 to 11), so the meses array resource needs at least
	 * twelve entries.
	 */
	private static String[] meses;
	
	
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.frm_cartao_de_credito);
		
		meses = getResources().getStringArray(R.array.meses);
		calendario = Calendar.getInstance(Locale.getDefault());
		
		edit_dt_nascimento = (EditText) findViewById(R.id.edit_dt_nascimento_cartao);
		edit_dt_validade = (EditText) findViewById(R.id.edit_dt_validade_cartao);
		
		img_calendario_dt_validade = (ImageView) findViewById(R.id.img_calendario_dt_validade_cartao);
		img_calendario_dt_validade.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Expiry title reads as month name, the texto_de word and year, matching the
				// month/year field being picked.
				String titulo = meses[calendario.get(Calendar.MONTH)] + " " + getString(R.string.texto_de) + " " + calendario.get(Calendar.YEAR);
				// Hiding only the day field makes the dialog a month/year picker and signals the
				// listener to fill the expiry field.
				abrirCalendario(View.GONE, View.VISIBLE, View.VISIBLE, titulo);
			}
		});
		
		img_calendario_dt_nascimento = (ImageView) findViewById(R.id.img_calendario_dt_nascimento_cartao);
		img_calendario_dt_nascimento.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Birth-date title also includes the day, since all three fields stay visible.
				String titulo  = calendario.get(Calendar.DAY_OF_MONTH) + " " + getString(R.string.texto_de) + " " + meses[calendario.get(Calendar.MONTH)] + " " + getString(R.string.texto_de) + " " + calendario.get(Calendar.YEAR);
				abrirCalendario(View.VISIBLE, View.VISIBLE, View.VISIBLE, titulo);
			}
		});
		
		tv_voltar_cartao = (TextView) findViewById(R.id.tv_voltar_cartao);
		tv_voltar_cartao.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				voltar();
			}
		});
		
		tv_salvar_cartao = (TextView) findViewById(R.id.tv_salvar_cartao);
		tv_salvar_cartao.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		
		tv_completar = (TextView) findViewById(R.id.tv_completar_cartao);
		tv_completar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
	}
    
    
    private void voltar() {
		// Opens the profile screen explicitly and finishes this one, so this form is not left
		// beneath it in the back stack.
		Intent intent = new Intent(this, PerfilLogadoActivity.class);
		startActivity(intent);
		finish();
	}
    
    
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key goes through the same route as the text link, and the event is still handed
		// to the superclass afterwards.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			voltar();
		}
		return super.onKeyDown(keyCode, event);
	}
    
    
    public void abrirCalendario(int diaVisivel, int mesVisivel, int anoVisivel, String titulo) {
		
    	// A fresh dialog is built on each call so its visibility settings and title reflect the
    	// icon tapped this time.
    	datePicker = new DatePickerDialog(this, myDateListener, calendario.get(Calendar.YEAR), 
                calendario.get(Calendar.MONTH), calendario.get(Calendar.DAY_OF_MONTH));
    	
    	datePicker.setCancelable(true);
    	
    	datePicker.setTitle(titulo);
    	
    	// Reach the dialog's internal DatePicker to show or hide its day, month and year fields
    	try {
    		Field f = datePicker.getClass().getDeclaredField("mDatePicker");
    		f.setAccessible(true);
    		DatePicker picker = (DatePicker) f.get(datePicker);
    		// Re-initialising with a listener keeps the title in step with the spinners; it always
    		// uses the month-and-year form, even for the birth date.
    		picker.init(calendario.get(Calendar.YEAR), calendario.get(Calendar.MONTH), calendario.get(Calendar.DAY_OF_MONTH), new DatePicker.OnDateChangedListener() {
				@Override
				public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
					CartaoDeCreditoActivity.this.datePicker.setTitle(meses[monthOfYear] + " " + getString(R.string.texto_de) + " " + year);
				}
			});
    		
    		// On layouts with a delegate the spinner fields live there, not on the DatePicker
    		// itself.
    		Object campos = camposDoDatePicker(picker);
    		Field [] datePickerFields = campos.getClass().getDeclaredFields();
    		for (Field datePickerField : datePickerFields) {
				String name = datePickerField.getName();
				datePickerField.setAccessible(true);
				if (name.equals("mDaySpinner") || name.equals("mDayPicker")) {
					View view = (View) datePickerField.get(campos);
					view.setVisibility(diaVisivel);
				}
				if (name.equals("mMonthSpinner") || name.equals("mMonthPicker")) {
					View view = (View) datePickerField.get(campos);
					view.setVisibility(mesVisivel);
				}
				if (name.equals("mYearSpinner") || name.equals("mYearPicker")) {
					View view = (View) datePickerField.get(campos);
					view.setVisibility(anoVisivel);
				}
			}
    		
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		datePicker.show();
	}
    
    /**
     * The object holding the day, month and year fields: the DatePicker's delegate (field
     * mDelegate) where it has one, as on newer Android, else the DatePicker itself.
     */
    private static Object camposDoDatePicker(DatePicker picker) {
    	try {
    		Field f = DatePicker.class.getDeclaredField("mDelegate");
    		f.setAccessible(true);
    		return f.get(picker);
    	} catch (Exception e) {
    		return picker;
    	}
    }

}
