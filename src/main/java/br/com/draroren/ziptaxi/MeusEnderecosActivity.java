/*
 * Shows two equal-width toggle buttons for recent and favourite addresses and swaps their
 * backgrounds and text colours when the unselected one is tapped. Two flags record which button is
 * selected, starting with recent.
 */
package br.com.draroren.ziptaxi;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class MeusEnderecosActivity extends Activity {
	private Button btn_recentes;
	private Button btn_favoritos;
	private TextView tv_editar;
	
	private boolean clicouRec = true;
	private boolean clicouFav = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.frm_meus_enderecos);
		
		btn_recentes = (Button) findViewById(R.id.btn_recentes_enderecos);
		btn_favoritos = (Button) findViewById(R.id.btn_favoritos_enderecos);
		tv_editar = (TextView) findViewById(R.id.tv_editar_enderecos);
		
		
		btn_recentes.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Without this check, tapping the selected button would swap the looks back while
				// the flags still point to the same button.
				if (clicouRec == false){
					switchButtons();
					clicouRec = true;
					clicouFav = false;
				}				
			}
		});		
		btn_favoritos.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (clicouFav == false){
					switchButtons();
					clicouRec = false;
					clicouFav = true;
				}
			}
		});
		
		tv_editar.setOnClickListener(new View.OnClickListener() {
				
			@Override
			public void onClick(View v) {
					
					
			}
		});
		
		Display display = getWindowManager().getDefaultDisplay();
		// Each button gets half the screen width less 10 pixels; for example, a width of 720 gives
		// 350 each.
		int width = (display.getWidth() - 20) / 2;		
		btn_recentes.setWidth(width);
		btn_favoritos.setWidth(width);
	}
	
	private void switchButtons(){
		// Saves the favourites button's background and colour first, so the two buttons can
		// exchange them without losing either.
		Drawable drawable = btn_favoritos.getBackground();		
		int btnColor = btn_favoritos.getCurrentTextColor();
		
		btn_favoritos.setBackgroundDrawable(btn_recentes.getBackground());
		btn_recentes.setBackgroundDrawable(drawable);			
		
		btn_favoritos.setTextColor(btn_recentes.getCurrentTextColor());
		btn_recentes.setTextColor(btnColor);
		
	}
}
