/*
 * Holds process-wide static state shared by the app's screens: the server base address, several
 * flags, a bitmap cache keyed by integer, and the one current Solicitacao that screens read and
 * replace through its getter and setter. It also builds alert dialogs in one-button, two-button
 * and timed forms. Every variant stores the dialog it shows in the same static field, so only the
 * most recent one is kept there.
 */
package br.com.draroren.ziptaxi;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;

import br.com.draroren.ziptaxi.ent.Solicitacao;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class CustomAplication extends Application {
	private static String Servidor = "http://servidor.example/app/";
	
	/**
	 * Screens build request URLs by appending a path to this base, such as a string resource or
	 * "FotosTaxistas/<cod>.jpg", so the base must end with a slash.
	 */
	public static String getStrServidor() {
		return Servidor;
	}

	public static Boolean FezSplash=false;
	public static Boolean perfil_logado=false;
	public static Boolean fechou_app=false;
	public static Boolean flag_sol_pendente=false;
	public static HashMap<Integer, Bitmap> ListaImgDetaxistas = new HashMap<Integer, Bitmap>();
	/**
	 * Starts as an empty Solicitacao rather than null, so getSolicitacao can be called before
	 * anything has set it.
	 */
	private static Solicitacao solicitacao = new Solicitacao();
	
	public static Solicitacao getSolicitacao() {
		return solicitacao;
	}
	public static void setSolicitacao(Solicitacao solicitacao) {
		CustomAplication.solicitacao = solicitacao;
	}
	
	private static AlertDialog alertDialog = null;
	private static Timer timer;
	
	/**
	 * Like all the button dialogs here, setCancelable(false) means back or an outside tap cannot
	 * close it; only a button can.
	 */
	public static void showDialogAlert(Context c, String titulo, String mensagem, String textButton, DialogInterface.OnClickListener listener)
	{
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(c);
		alertDialogBuilder.setTitle(titulo);
		alertDialogBuilder.setMessage(mensagem).setNeutralButton(textButton, listener)
				.setCancelable(false);
		
		alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}
	
	public static void showDialogAlert(Context c, String titulo, String mensagem, String textButton)
	{
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(c);
		alertDialogBuilder.setTitle(titulo);
		alertDialogBuilder.setMessage(mensagem).setNeutralButton(textButton, null)
				.setCancelable(false);
		
		alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}
	
	public static void showDialogAlert(Context c, String titulo, String mensagem, String textButtonPositive, DialogInterface.OnClickListener listenerPositive, String textButtonNegative, DialogInterface.OnClickListener listenerNegative)
	{
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(c);
		alertDialogBuilder.setTitle(titulo);
		alertDialogBuilder.setMessage(mensagem).setPositiveButton(textButtonPositive, listenerPositive)
				.setCancelable(false);
		
		alertDialogBuilder.setNegativeButton(textButtonNegative, listenerNegative);
		alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}
	
	/**
	 * Shows a message with no buttons and closes it after delay milliseconds. Unlike the other
	 * dialogs it stays cancelable. A fresh Timer is made per call and cancels itself after its
	 * single run, so its thread ends.
	 */
	public static void showTemporaryDialogAlert(Context c, String mensagem, long delay)
	{
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(c);
		alertDialogBuilder.setMessage(mensagem);
		alertDialog = alertDialogBuilder.create();
		alertDialog.show();
		// Captured in finals because alertDialog and timer can be overwritten by a later call
		// before the delay ends, and the task must dismiss its own dialog.
		final AlertDialog temporario = alertDialog;
		
		timer = new Timer();
		final Timer este = timer;
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				temporario.dismiss ();				
				este.cancel();
			}
		}, delay);
	}
}
