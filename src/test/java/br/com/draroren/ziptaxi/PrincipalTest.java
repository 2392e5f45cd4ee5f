package br.com.draroren.ziptaxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import br.com.draroren.ziptaxi.ent.Endereco;
import br.com.draroren.ziptaxi.ent.Solicitacao;

/** The tutorial on the first launch, and the map, pickup address, free taxis and their alerts on Principal. */
@RunWith(RobolectricTestRunner.class)
public class PrincipalTest {

	@Before
	public void setUp() {
		Host.start();
		// fechou_app is a static flag, so it is set to false here to keep a value left by one test
		// from reaching the next.
		CustomAplication.fechou_app = false;
	}

	@Test
	public void firstLaunchShowsTheTutorialPagesOnce() {
		Activity principal = Robolectric.buildActivity(Principal.class).setup().get();
		// Principal has not been marked as seen here, so the screen it starts, taken from
		// Host.next, must be the tutorial.
		Activity tutorial = Host.next(principal);
		assertTrue(tutorial instanceof ComoFuncionaActivity);
		ViewPager pager = (ViewPager) tutorial.findViewById(R.id.viewPager);
		// Four tables read by page index i: the title, text, background and dot image expected on
		// that page.
		int[] titulos = {R.string.texto_seja_bem_vindo, R.string.texto_escolha, R.string.texto_acompanhe_em_tempo_real, R.string.texto_meus_taxistas};
		int[] textos = {R.string.texto_como_funciona_1, R.string.texto_como_funciona_2, R.string.texto_como_funciona_3, R.string.texto_como_funciona_4};
		int[] fundos = {R.drawable.como_funciona_1a, R.drawable.como_funciona_2b, R.drawable.como_funciona_3b, R.drawable.como_funciona_4b};
		int[] bolinhas = {R.drawable.bolinhas_um, R.drawable.bolinhas_dois, R.drawable.bolinhas_tres, R.drawable.bolinhas_quatro};
		assertEquals(4, pager.getAdapter().getCount());
		View pagina = null;
		for (int i = 0; i < 4; i++) {
			// The page changes at once, with no smooth scroll, and Host.run(0) runs before the
			// page's views are read.
			pager.setCurrentItem(i, false);
			Host.run(0);
			pagina = ((Fragment) pager.getAdapter().instantiateItem(pager, i)).getView();
			TextView titulo = (TextView) pagina.findViewById(R.id.tv_titulo_como_funciona);
			TextView texto = (TextView) pagina.findViewById(R.id.tv_mensagem_como_funciona);
			assertEquals(tutorial.getString(titulos[i]), titulo.getText().toString());
			assertEquals(tutorial.getString(textos[i]), texto.getText().toString());
			assertEquals("fonts/HelveticaNeue.ttf", shadowOf(titulo.getTypeface()).getFontDescription().getFamilyName());
			assertEquals("fonts/HelveticaNeue.ttf", shadowOf(texto.getTypeface()).getFontDescription().getFamilyName());
			assertEquals(fundos[i], imagem(pagina, R.id.img_fundo_como_funciona));
			assertEquals(bolinhas[i], imagem(pagina, R.id.img_bolinhas));
			// On the first page the left corner arrow is hidden, and on the last page the right
			// one is hidden. The filter strip shows only on the second page (index 1).
			assertEquals(i == 0 ? View.GONE : View.VISIBLE, pagina.findViewById(R.id.img_corner_left).getVisibility());
			assertEquals(i == 3 ? View.GONE : View.VISIBLE, pagina.findViewById(R.id.img_corner_right).getVisibility());
			assertEquals(i == 1 ? View.VISIBLE : View.GONE, pagina.findViewById(R.id.como_funciona_filtros).getVisibility());
		}
		// After the loop, pagina is the fourth page, so this presses the back image on that page.
		pagina.findViewById(R.id.img_voltar_como_funciona).performClick();
		assertTrue(tutorial.isFinishing());

		// A second launch starts no screen, so the tutorial is shown only once.
		Activity again = Robolectric.buildActivity(Principal.class).setup().get();
		assertNull(shadowOf(again).getNextStartedActivity());
	}

	@Test
	public void mapShowsTheStreetOfItsCentreAndTheFreeTaxis() {
		Principal p = principal();
		GoogleMap mapa = mapa(p);
		assertEquals(-22.899993, mapa.getCameraPosition().target.latitude, 1e-9);
		assertEquals(-43.180517, mapa.getCameraPosition().target.longitude, 1e-9);
		assertEquals(15f, mapa.getCameraPosition().zoom, 0f);
		TextView endereco = (TextView) p.findViewById(R.id.lbl_endereco_principal);
		Button expressa = (Button) p.findViewById(R.id.bt_expressa_principal);
		Button direta = (Button) p.findViewById(R.id.bt_direta_principal);
		assertEquals("Rua dos Andradas", endereco.getText().toString());
		// Before any refresh, the direct button shows the count 0 followed by three spaces.
		assertEquals("0   ", direta.getText().toString());

		// Three seconds of run time bring the first list of free drivers: 6 for a direct call, 5
		// of them for an express call, and one marker for each driver.
		Host.run(3000);
		assertEquals("6   ", direta.getText().toString());
		assertEquals("5 Expressa", expressa.getText().toString());
		assertEquals(6, mapa.getMarkers().size());
		Marker perto = mapa.getMarkers().get(0);
		// Marker 0 is checked as title, snippet and latitude joined by "|".
		assertEquals("Carlos Pereira|Chevrolet Spin LPX-2041|-22.9035", perto.getTitle() + "|" + perto.getSnippet() + "|" + perto.getPosition().latitude);

		// The street follows the map centre only once the finger is lifted.
		touch(p, MotionEvent.ACTION_DOWN);
		mapa.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(-22.896601, -43.180501), 15));
		Host.run(0);
		assertEquals("Rua dos Andradas", endereco.getText().toString());
		touch(p, MotionEvent.ACTION_UP);
		Host.run(0);
		assertEquals("Praça Mauá", endereco.getText().toString());

		// A failed lookup is asked again a second later; a short coordinate is sent whole.
		Host.offline(true);
		move(p, mapa, -22.899993, -43.180517);
		assertEquals(p.getString(R.string.texto_ident_localizacao), endereco.getText().toString());
		Host.offline(false);
		// One second of run time is enough for the repeated lookup to succeed.
		Host.run(1000);
		assertEquals("Rua dos Andradas", endereco.getText().toString());
		// -22.9,-43.18 gives the same street as the starting centre.
		move(p, mapa, -22.9, -43.18);
		assertEquals("Rua dos Andradas", endereco.getText().toString());
		// This moves back to Praça Mauá, the address the call below must carry.
		move(p, mapa, -22.896601, -43.180501);

		// A driver who leaves drops from the counts and the map at the next refresh.
		Host.server().taxista("mover", Map.of("cod_taxista", "11", "latitude", "-23.5", "longitude", "-46.6"));
		// The counts go from 6 and 5 to 5 and 4, so driver 11 was counted both for direct and for
		// express calls.
		Host.run(3000);
		assertEquals("5   ", direta.getText().toString());
		assertEquals("4 Expressa", expressa.getText().toString());
		assertEquals(5, mapa.getMarkers().size());
		assertEquals("Marcos Oliveira", mapa.getMarkers().get(0).getTitle());

		((EditText) p.findViewById(R.id.txt_numero_principal)).setText("100");
		((EditText) p.findViewById(R.id.txt_referencia_principal)).setText("portão azul");
		// The number and reference typed above go into the Solicitacao together with the street
		// and bairro from the last lookup.
		direta.performClick();
		assertEquals(ListaDeTaxistas.class.getName(), shadowOf(p).getNextStartedActivity().getComponent().getClassName());
		Solicitacao sol = CustomAplication.getSolicitacao();
		Endereco e = sol.getEndereco();
		// A direct call gives type 1.
		assertEquals(1, sol.getTipoSolicitacao());
		assertEquals("Praça Mauá|100|portão azul|Centro", e.getLogradouro() + "|" + e.getNumero() + "|" + e.getReferencia() + "|" + e.getBairro());
		// The origin is the map centre set by the last move.
		assertEquals(-22.896601, sol.getOrigemLat(), 1e-9);
		assertEquals(-43.180501, sol.getOrigemLng(), 1e-9);
	}

	@Test
	public void emptyNumberInvalidLocationAndNoTaxisEachAlert() {
		Principal p = principal();
		GoogleMap mapa = mapa(p);
		Button expressa = (Button) p.findViewById(R.id.bt_expressa_principal);
		Button direta = (Button) p.findViewById(R.id.bt_direta_principal);
		Host.run(3000);
		// Drivers are loaded by now, yet the empty number field stops the express call first.
		expressa.performClick();
		assertEquals(p.getString(R.string.texto_por_favor_digite_o_numero_exato_do_endereco), alerta());

		((EditText) p.findViewById(R.id.txt_numero_principal)).setText("10");
		move(p, mapa, -23.500001, -46.600001); // far from every street: ZERO_RESULTS
		assertEquals(p.getString(R.string.texto_localizacao_invalida), ((TextView) p.findViewById(R.id.lbl_endereco_principal)).getText().toString());
		// With a number typed, the direct button now stops at the invalid location.
		direta.performClick();
		assertEquals(p.getString(R.string.texto_localizacao_invalida), alerta());

		// Drivers 11 to 16, six in all, are moved to the same far point.
		for (int cod = 11; cod <= 16; cod++)
			Host.server().taxista("mover", Map.of("cod_taxista", String.valueOf(cod), "latitude", "-23.5", "longitude", "-46.6"));
		// This moves back to a point that has a street, so only the lack of drivers can stop the
		// calls below.
		move(p, mapa, -22.899993, -43.180517);
		Host.run(3000);
		assertEquals(0, mapa.getMarkers().size());
		expressa.performClick();
		assertEquals(p.getString(R.string.texto_nao_ha_taxistas_para_atender_a_chamada_expressa), alerta());
		direta.performClick();
		assertEquals(p.getString(R.string.texto_nao_ha_taxistas_para_atender_a_chamada_direta), alerta());
		// None of the alerts starts ListaDeTaxistas.
		assertNull(shadowOf(p).getNextStartedActivity());
	}

	private static Principal principal() {
		// The tutorial is marked as seen first, so Principal stays in front. Then Host.run(0) runs
		// once before the test reads the screen.
		Host.tutorialSeen();
		Principal p = Robolectric.buildActivity(Principal.class).setup().get();
		Host.run(0);
		return p;
	}

	private static GoogleMap mapa(Principal p) {
		return ((SupportMapFragment) p.getSupportFragmentManager().findFragmentById(R.id.Meu_Mapa_principal)).getMap();
	}

	/** A finger on the map: the touch goes through the TouchableWrapper around it. */
	private static void touch(Principal p, int action) {
		View v = mapaFragment(p).getView();
		while (!(v instanceof TouchableWrapper))
			v = (View) v.getParent();
		// The event has down time and event time 0 and sits at x=10, y=10, with no meta keys.
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 10, 10, 0));
	}

	private static Fragment mapaFragment(Principal p) {
		return p.getSupportFragmentManager().findFragmentById(R.id.Meu_Mapa_principal);
	}

	private static void move(Principal p, GoogleMap mapa, double lat, double lng) {
		// One camera move is wrapped in a whole finger gesture and followed by Host.run(0), so the
		// street is looked up as after a real drag.
		touch(p, MotionEvent.ACTION_DOWN);
		mapa.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lng), 15));
		touch(p, MotionEvent.ACTION_UP);
		Host.run(0);
	}

	/** The message of the alert on screen; it is closed with its button. */
	private static String alerta() {
		// The message is read before the neutral button closes the alert, so the next call sees
		// only a newer alert.
		String m = Host.message();
		Host.click(AlertDialog.BUTTON_NEUTRAL);
		return m;
	}

	private static int imagem(View pagina, int id) {
		// This gives the resource id that the ImageView's drawable was made from, read through its
		// Robolectric shadow.
		return shadowOf(((ImageView) pagina.findViewById(id)).getDrawable()).getCreatedFromResId();
	}
}
