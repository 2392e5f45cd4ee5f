/*
 * Shows the terms of use and returns to CadastrarCliente from both the back link and the back key,
 * finishing itself each time.
 */
package br.com.draroren.ziptaxi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

public class TermosDeUsoActivity extends Activity {
	
	private TextView voltar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.frm_termos_de_uso);
		
		voltar = (TextView) findViewById(R.id.tv_voltar__termos);
		voltar.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startActivity(new Intent(TermosDeUsoActivity.this, CadastrarCliente.class));
				finish();
			}
		});
	}
	
	@Override
	public void onBackPressed() {
		// super.onBackPressed finishes this activity first, then CadastrarCliente is started as
		// the voltar link does.
		super.onBackPressed();
		startActivity(new Intent(TermosDeUsoActivity.this, CadastrarCliente.class));
		finish();
		
	}

}
