/*
 * Drives the logged-in profile screens against the StandInServer: editing in PerfilActivity and
 * its phone popup, the month filter of HistoricoCorridasActivity, sending a message in
 * FaleComZiptaxiActivity and the date pickers of CartaoDeCreditoActivity. setUp logs in client 1,
 * whose data on the server the screens load. abre builds a screen and runs Host.run(0) so its
 * loading task finishes before fields are read. Outcomes are read from the latest Toast or alert,
 * and spinner reaches into DatePicker by reflection to check which spinners a screen hides.
 */
package br.com.draroren.ziptaxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Profile, ride history, contact, card form. */
@RunWith(RobolectricTestRunner.class)
public class PerfilTest {

	@Before
	public void setUp() {
		Host.start();
		Host.login(1);
	}

	@Test
	public void editsTheProfile() {
		PerfilActivity perfil = abre(PerfilActivity.class);
		// Filled from the server's data for client 1, which abre waited for.
		assertEquals("Ana", Host.text(perfil, R.id.edit_nome_perfil));
		assertEquals("Souza", Host.text(perfil, R.id.edit_sobrenome_perfil));
		assertEquals("ana.souza@exemplo.com.br", Host.text(perfil, R.id.edit_email_perfil));
		assertEquals("21987650001", Host.text(perfil, R.id.edit_tel_perfil));

		// Tapped once before any field changes; the later taps are the ones that submit.
		perfil.findViewById(R.id.tv_editar_perfil).performClick();
		// a confirmation that differs is refused before anything is sent
		((EditText) perfil.findViewById(R.id.edit_senha_perfil)).setText("nova123");
		((EditText) perfil.findViewById(R.id.edit_confirma_senha_perfil)).setText("nova124");
		perfil.findViewById(R.id.tv_editar_perfil).performClick();
		Host.run(0);
		assertEquals(perfil.getString(R.string.texto_as_duas_senhas_precisa_ser_identicas), ShadowToast.getTextOfLatestToast());
		// A refused change starts no screen.
		assertEquals(null, shadowOf(perfil).getNextStartedActivity());
		((EditText) perfil.findViewById(R.id.edit_confirma_senha_perfil)).setText("nova123");
		((EditText) perfil.findViewById(R.id.edit_email_perfil)).setText("bruno.lima@exemplo.com.br");
		// An email already used by another client is rejected by the server.
		perfil.findViewById(R.id.tv_editar_perfil).performClick();
		Host.run(0);
		assertEquals(perfil.getString(R.string.texto_email_ja_existe), ShadowToast.getTextOfLatestToast());

		((EditText) perfil.findViewById(R.id.edit_nome_perfil)).setText("Ana Maria");
		((EditText) perfil.findViewById(R.id.edit_email_perfil)).setText("ana.maria@exemplo.com.br");
		perfil.findViewById(R.id.tv_editar_perfil).performClick();
		Host.run(0);
		// A saved change shows a toast and returns to the menu.
		assertEquals(perfil.getString(R.string.texto_dados_alterados), ShadowToast.getTextOfLatestToast());
		assertEquals(PerfilLogadoActivity.class.getName(), shadowOf(perfil).getNextStartedActivity().getComponent().getClassName());

		PerfilActivity outra = abre(PerfilActivity.class);
		assertEquals("Ana", Host.text(outra, R.id.edit_nome_perfil));
		// A two-word first name comes back split on reopening: its first word stays in nome and
		// the second is put in front of the surname.
		assertEquals("Maria Souza", Host.text(outra, R.id.edit_sobrenome_perfil));
		assertEquals("ana.maria@exemplo.com.br", Host.text(outra, R.id.edit_email_perfil));
	}

	@Test
	public void changePhonePopupChecksTheLengthAndSends() {
		PerfilActivity perfil = abre(PerfilActivity.class);
		perfil.findViewById(R.id.tv_editar_perfil).performClick();
		// Each row is the typed text and the expected toast: 7 and 13 digits are refused, 11
		// digits are sent.
		Object[][] casos = {{"2198765", R.string.texto_preencher_campos}, {"2198765432100", R.string.texto_preencher_campos}, {"21987650099", R.string.texto_dados_enviados}};
		for (Object[] c : casos) {
			// A new popup for each case; the latest alert is that popup.
			perfil.findViewById(R.id.tv_alterar_telefone_perfil).performClick();
			AlertDialog popup = ShadowAlertDialog.getLatestAlertDialog();
			((EditText) popup.findViewById(R.id.edit_popup)).setText((String) c[0]);
			popup.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			Host.run(0);
			// The typed text is the assertion message, naming the failing case.
			assertEquals((String) c[0], perfil.getString((Integer) c[1]), ShadowToast.getTextOfLatestToast());
		}
	}

	@Test
	public void listsTheRidesOfThePickedMonth() {
		HistoricoCorridasActivity historico = abre(HistoricoCorridasActivity.class);
		// 1000 ms lets the first load finish; the test expects no rides then, and an alert saying
		// so.
		Host.run(1000);
		assertEquals(historico.getString(R.string.texto_nenhum_historico_encontrado), Host.message());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();

		historico.findViewById(R.id.img_calendario_historico_corridas).performClick();
		DatePickerDialog dialogo = (DatePickerDialog) ShadowAlertDialog.getLatestDialog();
		// The month picker hides the day spinner and keeps the month one.
		assertEquals(View.GONE, spinner(dialogo.getDatePicker(), "mDaySpinner").getVisibility());
		assertEquals(View.VISIBLE, spinner(dialogo.getDatePicker(), "mMonthSpinner").getVisibility());
		// Months are zero-based, so index 2 is the third month, which the title shows in
		// Portuguese.
		dialogo.getDatePicker().updateDate(2024, 2, 1);
		dialogo.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
		Host.run(0);

		assertEquals("Março de 2024", Host.text(historico, R.id.tv_mes_ano_historico));
		ListView lista = (ListView) historico.findViewById(R.id.lv_historico_historico);
		// The server has two rides for client 1 in that month.
		assertEquals(2, lista.getAdapter().getCount());
		// The row view is built straight from the adapter, without laying out the list.
		View linha = lista.getAdapter().getView(0, null, lista);
		assertEquals("Carlos Pereira", texto(linha, R.id.tv_nome_taxista_linha_corrida));
		assertEquals("Rua Sacadura Cabral, 120, Saude", texto(linha, R.id.tv_endereco_linha_corrida));
		assertEquals("21/03/2024 18:40", texto(linha, R.id.tv_data_linha_corrida));
		assertEquals(4f, ((RatingBar) linha.findViewById(R.id.ratingBar_linha_corrida)).getRating(), 0f);
	}

	@Test
	public void sendsAMessageToTheService() {
		FaleComZiptaxiActivity fale = abre(FaleComZiptaxiActivity.class);
		EditText conteudo = (EditText) fale.findViewById(R.id.edit_conteudo_email_fale_com_zip);
		conteudo.setText("abc");
		// A three-letter message is rejected with an alert.
		fale.findViewById(R.id.tv_falezip_enviar).performClick();
		Host.run(0);
		assertEquals(fale.getString(R.string.texto_mensagem_email_invalida), Host.message());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();

		conteudo.setText("Motorista muito educado");
		fale.findViewById(R.id.tv_falezip_enviar).performClick();
		Host.run(0);
		assertEquals(fale.getString(R.string.texto_mensagem_enviada_sucesso), Host.message());
		// Dismissing the success alert returns to the menu and finishes the screen.
		Host.click(AlertDialog.BUTTON_NEUTRAL);
		assertEquals(PerfilLogadoActivity.class.getName(), shadowOf(fale).getNextStartedActivity().getComponent().getClassName());
		assertTrue(fale.isFinishing());
	}

	@Test
	public void cardFormPickersFillBirthAndExpiryDates() {
		CartaoDeCreditoActivity cartao = abre(CartaoDeCreditoActivity.class);
		cartao.findViewById(R.id.img_calendario_dt_nascimento_cartao).performClick();
		DatePickerDialog dialogo = (DatePickerDialog) ShadowAlertDialog.getLatestDialog();
		// Day 7 at month index 4 shows as 7/5 followed by the year: day/month/year, month plus
		// one, no zero padding.
		dialogo.getDatePicker().updateDate(1990, 4, 7);
		dialogo.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
		Host.run(0);
		assertEquals("7/5/1990", Host.text(cartao, R.id.edit_dt_nascimento_cartao));

		cartao.findViewById(R.id.img_calendario_dt_validade_cartao).performClick();
		dialogo = (DatePickerDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(View.GONE, spinner(dialogo.getDatePicker(), "mDaySpinner").getVisibility());
		// Expiry shows only month and year: index 10 appears as 11, and the day spinner is hidden.
		dialogo.getDatePicker().updateDate(2029, 10, 7);
		dialogo.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
		Host.run(0);
		assertEquals("11/2029", Host.text(cartao, R.id.edit_dt_validade_cartao));
		// Picking the expiry leaves the birth date as it was.
		assertEquals("7/5/1990", Host.text(cartao, R.id.edit_dt_nascimento_cartao));

		cartao.findViewById(R.id.tv_voltar_cartao).performClick();
		assertEquals(PerfilLogadoActivity.class.getName(), shadowOf(cartao).getNextStartedActivity().getComponent().getClassName());
	}

	private static <T extends Activity> T abre(Class<T> tela) {
		T a = Robolectric.buildActivity(tela).setup().get();
		Host.run(0);
		return a;
	}

	/** A spinner of the picker, from its delegate as the screens read it. */
	private static View spinner(DatePicker picker, String nome) {
		try {
			// mDelegate and the spinner fields are read by reflection; a field that doesn't exist
			// throws, and it is rethrown as IllegalStateException.
			java.lang.reflect.Field d = DatePicker.class.getDeclaredField("mDelegate");
			d.setAccessible(true);
			Object delegado = d.get(picker);
			// Looked up on the delegate's runtime class, since the field belongs to that class.
			java.lang.reflect.Field f = delegado.getClass().getDeclaredField(nome);
			f.setAccessible(true);
			return (View) f.get(delegado);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String texto(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}
}
