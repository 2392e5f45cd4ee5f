/*
 * Turns a LatLng into one street address on a background thread using the platform Geocoder, then
 * passes the result to an AsyncTaskCompleteListener_Geo on the UI thread. The task's string
 * arguments are ignored.
 */
package br.com.draroren.ziptaxi;

import android.app.Activity;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;

import br.com.draroren.ziptaxi.util.Util;

import com.google.android.gms.maps.model.LatLng;

import java.util.Locale;

public class Geolocalizacao extends
		AsyncTask<String, String, Address> {

	private LatLng coordenadas;
	private Activity activity;
	private Address objendereco = null;
	private AsyncTaskCompleteListener_Geo callback;

	public Geolocalizacao(LatLng coordenadas, Activity atividade,AsyncTaskCompleteListener_Geo callback) {
		// pega as coordenadas enviadas
		this.coordenadas = coordenadas;
		this.activity = atividade;
		this.callback = callback;

	}

	@Override
	protected Address doInBackground(String... strings) {
		// The result stays null when there is no network, when no address is found (get(0) throws
		// on an empty list) or on any other exception, so the callback has to handle null.
		try {
			// verifica se tem conexão de internet
			boolean conectado = Util.isNetworkAvailable(activity);
			if (conectado) {
				// Cria um objeto de Geocoder
				Geocoder gc = new Geocoder(activity, Locale.getDefault());
				// obtém o endereço a partir da latitude e longitude
				objendereco = gc.getFromLocation(coordenadas.latitude,
						coordenadas.longitude, 1).get(0);
				return objendereco;
			}

		} catch (Exception e) {
			return objendereco;
		}
		return objendereco;
	}

	@Override
	protected void onPostExecute(Address result) {
		super.onPostExecute(result);

		callback.onTaskComplete_async(result);
	}
}
