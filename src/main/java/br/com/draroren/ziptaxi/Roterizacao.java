/*
 * Takes a copy of the driver list at construction. It sends one Distance Matrix GET with every
 * driver as an origin and the shared request's pickup as the only destination, then copies each
 * row's distance and duration texts into the driver at the same index. The Taxista objects
 * themselves are changed in place, so any other list holding them sees the new values. The pickup
 * is read from CustomAplication when the task runs, not when it is built.
 */
package br.com.draroren.ziptaxi;

import android.app.Activity;
import android.os.AsyncTask;

import br.com.draroren.ziptaxi.ent.Taxista;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * Asks the Distance Matrix web service for the routed distance and time from each driver's
 * position to the request's origin, sets them on each Taxista (row i is driver i) and hands them
 * back in a list of its own, so the caller may refill the list it gave while a screen still shows
 * the routed one. On a failed request the drivers keep the values they had.
 */
public class Roterizacao extends AsyncTask<Void, Void, ArrayList<Taxista>> {

	private ArrayList<Taxista> listataxista;
	private AsyncTaskCompleteListener_Roterizacao callback;

	public Roterizacao(Activity atividade, ArrayList<Taxista> listataxista, AsyncTaskCompleteListener_Roterizacao callback) {
		// Row i of the reply is matched to index i, so this order must stay the order of the
		// origins string; the copy keeps it fixed while the task runs.
		this.listataxista = new ArrayList<Taxista>(listataxista);
		this.callback = callback;
	}

	@Override
	protected ArrayList<Taxista> doInBackground(Void... params) {
		HttpURLConnection conn = null;
		try {
			// Origins are the drivers' positions, separated by "|"; the destination is the pickup.
			StringBuilder origens = new StringBuilder();
			for (Taxista t : listataxista) {
				if (origens.length() > 0)
					origens.append('|');
				// Each origin is lat,lng as Java prints doubles, e.g. -22.908,-43.175. The joined
				// string is encoded afterwards, so '|' and ',' are sent as %7C and %2C.
				origens.append(t.getLat()).append(',').append(t.getLng());
			}
			String destino = CustomAplication.getSolicitacao().getOrigemLat() + ","
					+ CustomAplication.getSolicitacao().getOrigemLng();

			String url = "http://maps.googleapis.com/maps/api/distancematrix/json?origins="
					+ URLEncoder.encode(origens.toString(), "UTF-8")
					+ "&destinations=" + URLEncoder.encode(destino, "UTF-8");

			conn = (HttpURLConnection) new URL(url).openConnection();
			// A plain GET. Any status other than 200 leaves every driver as it was.
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				InputStream in = conn.getInputStream();
				ByteArrayOutputStream lido = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				int n;
				while ((n = in.read(buffer)) != -1)
					lido.write(buffer, 0, n);
				in.close();

				JsonObject resposta = new JsonParser().parse(lido.toString("UTF-8")).getAsJsonObject();
				JsonArray rows = resposta.get("rows").getAsJsonArray();
				// Bounded by both sizes, so a reply with more or fewer rows than drivers never
				// indexes past either list.
				for (int i = 0; i < rows.size() && i < listataxista.size(); i++) {
					// Only element 0 of each row is read, since there is exactly one destination.
					JsonObject elemento = rows.get(i).getAsJsonObject().get("elements").getAsJsonArray().get(0).getAsJsonObject();
					Taxista t = listataxista.get(i);
					// The texts are stored as the service formats them, e.g. "1.1 km" and "2
					// mins". A missing distance or duration throws, which ends the loop, so the
					// drivers after that row keep their old values.
					t.setdistanciaEstimada(elemento.get("distance").getAsJsonObject().get("text").getAsString());
					t.settempoEstimado(elemento.get("duration").getAsJsonObject().get("text").getAsString());
				}
			}
		} catch (Exception e) {
		} finally {
			if (conn != null)
				conn.disconnect();
		}
		// Returned after a failure too, so the callback always receives the copied list.
		return listataxista;
	}

	@Override
	protected void onPostExecute(ArrayList<Taxista> result) {
		callback.onTaskComplete_Roterizacao(result);
	}
}
