/*
 * Checks how the filters bar on ListaDeTaxistas narrows the list of drivers, and how
 * ConfirmacaoDiretaActivity shows one driver's services. setUp logs in client 1 and stores a
 * request of type 1 at the start point. Each test then builds the list into lista, which the
 * helpers read. codigos waits for the list to reload and returns its codes sorted. icone gives the
 * resource a bar item's left drawable came from, and escolhe picks one item of a filter's choice
 * dialog.
 */
package br.com.draroren.ziptaxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import br.com.draroren.ziptaxi.ent.Solicitacao;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** The filters bar on the driver list and the express confirmation; the driver's services bar. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class FiltrosTest {
	/**
	 * Each test must set this before calling a helper; otherwise findViewById is called on null.
	 */
	private Activity lista;

	@Before
	public void setUp() {
		Host.start();
		Host.login(1);
		Solicitacao s = Host.request(1, -22.899993);
		s.setTipoSolicitacao(1);
		CustomAplication.setSolicitacao(s);
	}

	/** The drivers' codes on the list, in its order. */
	private String codigos() {
		// 500 ms lets the reload started by a filter change reach the adapter before its items are
		// read.
		Host.run(500);
		ListView l = (ListView) lista.findViewById(R.id.listView_lista_taxistas);
		List<Long> c = new ArrayList<Long>();
		for (int i = 0; i < l.getCount(); i++)
			c.add(l.getItemIdAtPosition(i));
		// Natural-order sorting makes the string, e.g. "[11, 12, 13]", independent of the order
		// the list shows.
		c.sort(null);
		return c.toString();
	}

	private TextView barra(int id) {
		return (TextView) lista.findViewById(id);
	}

	private static int icone(TextView v) {
		// Index 0 of getCompoundDrawables is the left drawable. getCreatedFromResId gives the
		// resource it was loaded from, which is compared with R.drawable values.
		return shadowOf(v.getCompoundDrawables()[0]).getCreatedFromResId();
	}

	/** Picks the item of the filter's list dialog. */
	private void escolhe(int id, int item) {
		barra(id).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
	}

	@Test
	public void filtrosRecarregamALista() {
		lista = Robolectric.buildActivity(ListaDeTaxistas.class).setup().get();
		int dinheiro = R.id.tv_dinheiro_action_bar_filtros_fragment, cartao = R.id.tv_cartao_action_bar_filtros_fragment, mais = R.id.tv_mais_action_bar_filtros_fragment;
		assertEquals(lista.getString(R.string.texto_chamada_direta), barra(R.id.lbl_titulo_action_bar_filtros_fragment).getText().toString());
		// cash starts on: driver 16 takes cards only
		assertEquals(R.drawable.filtro_pag_selec, icone(barra(dinheiro)));
		assertEquals("[11, 12, 13, 14, 15]", codigos());
		barra(dinheiro).performClick();
		assertEquals(R.drawable.filtro_pag, icone(barra(dinheiro)));
		assertEquals("[11, 12, 13, 14, 15, 16]", codigos());

		// Card item i must give label cartoes[i][0] and list cartoes[i][1]: credit drops 14, debit
		// drops 12, and both drop both. Item 3 then clears the card filter back to "Cartão" and
		// the full list.
		String[][] cartoes = {{"Crédito", "[11, 12, 13, 15, 16]"}, {"Débito", "[11, 13, 14, 15, 16]"}, {"Créd./Déb.", "[11, 13, 15, 16]"}};
		for (int i = 0; i < cartoes.length; i++) {
			escolhe(cartao, i);
			assertEquals(cartoes[i][0], barra(cartao).getText().toString());
			assertEquals(R.drawable.filtro_pag_selec, icone(barra(cartao)));
			assertEquals(cartoes[i][1], codigos());
		}
		escolhe(cartao, 3);
		assertEquals("Cartão", barra(cartao).getText().toString());
		assertEquals(R.drawable.filtro_pag, icone(barra(cartao)));
		assertEquals("[11, 12, 13, 14, 15, 16]", codigos());

		int[] icones = {R.drawable.cadeirante_selec, R.drawable.animal_selec, R.drawable.ingles_selec, R.drawable.espanhol_selec};
		// without cash, then with it: each branch of the request sends every service flag
		String[][] servicos = {{"[11, 15]", "[12, 15]", "[12, 13, 16]", "[13, 15]", "[11, 12, 13, 14, 15, 16]"},
				{"[11, 15]", "[12, 15]", "[12, 13]", "[13, 15]", "[11, 12, 13, 14, 15]"}};
		for (String[] esperados : servicos) {
			// The reference comparison means only the second row turns cash back on before trying
			// the services.
			if (esperados != servicos[0]) {
				barra(dinheiro).performClick();
				assertEquals(esperados[4], codigos());
			}
			for (int i = 0; i < icones.length; i++) {
				escolhe(mais, i);
				assertEquals("Editar", barra(mais).getText().toString());
				assertEquals(icones[i], icone(barra(mais)));
				assertEquals(esperados[i], codigos());
			}
			escolhe(mais, 4);
			assertEquals("Mais", barra(mais).getText().toString());
			assertEquals(R.drawable.filtro_mais, icone(barra(mais)));
			assertEquals(esperados[4], codigos());
		}
	}

	@Test
	public void servicosDoTaxistaComSuasDicas() {
		lista = Robolectric.buildActivity(ListaDeTaxistas.class).setup().get();
		Host.run(500);
		ListView l = (ListView) lista.findViewById(R.id.listView_lista_taxistas);
		// getChildCount counts only rows that are laid out, so driver 13 is clicked only if its
		// row is on screen.
		for (int i = 0; i < l.getChildCount(); i++)
			if (l.getItemIdAtPosition(i) == 13)
				l.getChildAt(i).performClick();
		Activity conf = Host.next(lista);
		assertTrue(conf instanceof ConfirmacaoDiretaActivity);

		// driver 13: cards, English, Spanish and TV; no wheelchair, no pets
		Object[][] servicos = {
				{R.id.img_credito_fragment_servico, R.drawable.credito_selec, R.string.texto_aceita_cartao_de_credito},
				{R.id.img_debito_fragment_servico, R.drawable.debito_selec, R.string.texto_aceita_cartao_de_debito},
				{R.id.img_cadeirante_fragment_servico, R.drawable.cadeirante, R.string.texto_nao_aceita_cadeirantes},
				{R.id.img_animal_fragment_servico, R.drawable.animal, R.string.texto_nao_aceita_animais_de_estimacao},
				{R.id.img_ingles_fragment_servico, R.drawable.ingles_selec, R.string.texto_aceita_idioma_ingles},
				{R.id.img_espanhol_fragment_servico, R.drawable.espanhol_selec, R.string.texto_fala_espanhol},
				{R.id.img_tv_fragment_servico, R.drawable.tv_selec, R.string.texto_possui_tv}};
		for (Object[] s : servicos) {
			View icone = conf.findViewById((Integer) s[0]);
			// The background resource tells the selected icon from the plain one, e.g.
			// credito_selec for driver 13's credit.
			Drawable fundo = icone.getBackground();
			assertEquals(s[1], shadowOf(fundo).getCreatedFromResId());
			icone.performClick();
			PopupWindow dica = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
			assertTrue(dica.isShowing());
			// The tip's text is the first child of the popup's content view. Dismissing each tip
			// leaves only the next one showing.
			assertEquals(conf.getString((Integer) s[2]), ((TextView) ((android.view.ViewGroup) dica.getContentView()).getChildAt(0)).getText().toString());
			dica.dismiss();
		}
	}
}
