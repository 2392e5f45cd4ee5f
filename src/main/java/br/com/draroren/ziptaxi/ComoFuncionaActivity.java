/*
 * Shows a four-page swipeable guide to the app, one page per ViewPager position. The adapter
 * builds a fragment for each position and passes the page index in its arguments. The fragment
 * reads that index to choose the title, message, images and page-indicator dots. Both the on-page
 * back arrow and the device back button close the whole guide.
 */
package br.com.draroren.ziptaxi;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import br.com.draroren.ziptaxi.util.Util;

public class ComoFuncionaActivity extends FragmentActivity {
	
    private ScreenSlidePageAdapter slidePageAdapter;
    private ViewPager viewPager;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.frm_como_funciona);
		
		viewPager = (ViewPager) findViewById(R.id.viewPager);
		
		// Uses the support FragmentManager because the pages are support-library fragments.
		slidePageAdapter = new ScreenSlidePageAdapter(getSupportFragmentManager());
		viewPager.setAdapter(slidePageAdapter);
		
	}
	
	
	/**
	 * Declared static so the framework can re-create it with its no-argument constructor, and the
	 * page number then comes back from its arguments.
	 */
	public static class ScreenSlideFragment extends Fragment {
		private static final String ARG_PAGINA = "pagina";
		
		private int numeroPagina;
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			
			View rootView = inflater.inflate(R.layout.conteudo_pagina_como_funciona, container, false);
			
			TextView tvTitulo = (TextView) rootView.findViewById(R.id.tv_titulo_como_funciona);
			TextView tvMensagem = (TextView) rootView.findViewById(R.id.tv_mensagem_como_funciona);
			ImageView imgVoltar = (ImageView) rootView.findViewById(R.id.img_voltar_como_funciona);
			ImageView imgFundo = (ImageView) rootView.findViewById(R.id.img_fundo_como_funciona);
			ImageView imgCornerLeft = (ImageView) rootView.findViewById(R.id.img_corner_left);
			ImageView imgCornerRight = (ImageView) rootView.findViewById(R.id.img_corner_right);
			ImageView imgBolinhas = (ImageView) rootView.findViewById(R.id.img_bolinhas);
			
			Util util = new Util(getActivity());
			tvTitulo.setTypeface(util.getTfHelveticaNeue());
			tvMensagem.setTypeface(util.getTfHelveticaNeue());
			
			// Set by getItem in the adapter; reading it from arguments rather than a constructor
			// lets it survive re-creation.
			numeroPagina = getArguments().getInt(ARG_PAGINA);
			
			imgVoltar.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Closes the host activity, so the arrow exits the guide from any page rather
					// than stepping back one page.
					getActivity().finish();
				}
			});
			
			// Only indices 0 to 3 are handled; any other value falls to default and leaves the
			// layout's own texts and images.
			switch (numeroPagina) {
			case 0:
				tvTitulo.setText(getResources().getString(R.string.texto_seja_bem_vindo));
				tvMensagem.setText(getResources().getString(R.string.texto_como_funciona_1));
				// The first page has no left neighbour, so its left corner image is hidden.
				imgCornerLeft.setVisibility(View.GONE);
				imgFundo.setImageDrawable(getResources().getDrawable(R.drawable.como_funciona_1a));
				imgCornerRight.setImageDrawable(getResources().getDrawable(R.drawable.como_funciona_1b));
				imgBolinhas.setImageDrawable(getResources().getDrawable(R.drawable.bolinhas_um));
				break;
				
			case 1:
				tvTitulo.setText(getResources().getString(R.string.texto_escolha));
				tvMensagem.setText(getResources().getString(R.string.texto_como_funciona_2));
				imgCornerLeft.setImageDrawable(getResources().getDrawable(R.drawable.como_funciona_2a));
				imgFundo.setImageDrawable(getResources().getDrawable(R.drawable.como_funciona_2b));
				imgCornerRight.setImageDrawable(getResources().getDrawable(R.drawable.como_funciona_2c));
				// Only the second page reveals the filters block, which the layout otherwise keeps
				// hidden.
				rootView.findViewById(R.id.como_funciona_filtros).setVisibility(View.VISIBLE);
				imgBolinhas.setImageDrawable(getResources().getDrawable(R.drawable.bolinhas_dois));
				break;
				
			case 2:
				tvTitulo.setText(getResources().getString(R.string.texto_acompanhe_em_tempo_real));
				tvMensagem.setText(getResources().getString(R.string.texto_como_funciona_3));
				imgCornerLeft.setImageDrawable(getResources().getDrawable(R.drawable.como_funciona_3a));
				imgFundo.setImageDrawable(getResources().getDrawable(R.drawable.como_funciona_3b));
				imgCornerRight.setImageDrawable(getResources().getDrawable(R.drawable.como_funciona_3c));
				imgBolinhas.setImageDrawable(getResources().getDrawable(R.drawable.bolinhas_tres));
				break;
				
			case 3:
				tvTitulo.setText(getResources().getString(R.string.texto_meus_taxistas));
				tvMensagem.setText(getResources().getString(R.string.texto_como_funciona_4));
				imgCornerLeft.setImageDrawable(getResources().getDrawable(R.drawable.como_funciona_4a));
				imgFundo.setImageDrawable(getResources().getDrawable(R.drawable.como_funciona_4b));
				// The last page has no right neighbour, so its right corner image is hidden.
				imgCornerRight.setVisibility(View.GONE);
				imgBolinhas.setImageDrawable(getResources().getDrawable(R.drawable.bolinhas_quatro));
				break;

			default:
				break;
			}
			
			return rootView;
		}
		
	}
	
	/**
	 * FragmentStatePagerAdapter may destroy off-screen pages and call getItem again when they
	 * return, so each call builds a new fragment.
	 */
	private class ScreenSlidePageAdapter extends FragmentStatePagerAdapter {
		/**
		 * Must match the cases handled in the fragment's switch; a larger count would show pages
		 * with only the layout defaults.
		 */
		private static final int NUM_PAGINAS = 4;

		public ScreenSlidePageAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			ScreenSlideFragment slideFragment = new ScreenSlideFragment();
			Bundle args = new Bundle();
			args.putInt(ScreenSlideFragment.ARG_PAGINA, position);
			slideFragment.setArguments(args);
			return slideFragment;
		}

		@Override
		public int getCount() {
			return NUM_PAGINAS;
		}
	}
	
	@Override
	public void onBackPressed() {
		// Finishes directly, so back leaves the guide at once instead of moving to the previous
		// page.
		finish();
	}

	
}
