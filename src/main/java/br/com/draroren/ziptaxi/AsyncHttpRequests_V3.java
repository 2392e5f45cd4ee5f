/*
 * Runs one form POST as an AsyncTask. doInBackground builds the body from the first list given to
 * execute, sends it, reads the reply and fills a cls_retorno; onPostExecute then passes that
 * result to the listener. The url and listener are fixed at construction, and an AsyncTask runs
 * only once, so each request needs a new instance.
 */
package br.com.draroren.ziptaxi;

import android.content.Context;
import android.os.AsyncTask;

import br.com.draroren.ziptaxi.ent.cls_retorno;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.NameValuePair;

/**
 * POSTs the given fields form-encoded (UTF-8) to the url off the UI thread and hands a
 * cls_retorno to the listener on the UI thread: on HTTP 200 the body in StrJson and "" in
 * Mens_Erro; otherwise the error text in Mens_Erro and StrJson left "".
 */
public class AsyncHttpRequests_V3 extends AsyncTask<List<NameValuePair>, Void, cls_retorno> {

	private String url;
	private AsyncTaskCompleteListener callback;

	public AsyncHttpRequests_V3(Context context, String url, AsyncTaskCompleteListener callback) {
		this.url = url;
		this.callback = callback;
	}

	@Override
	protected cls_retorno doInBackground(List<NameValuePair>... params) {
		cls_retorno retorno = new cls_retorno();
		HttpURLConnection conn = null;
		try {
			StringBuilder corpo = new StringBuilder();
			// Only params[0] is read. Pairs are joined as name=value with '&' between them, and
			// both sides are URL-encoded, so a=1 and b="x y" give a=1&b=x+y.
			for (NameValuePair par : params[0]) {
				if (corpo.length() > 0)
					corpo.append('&');
				corpo.append(URLEncoder.encode(par.getName(), "UTF-8")).append('=')
						.append(URLEncoder.encode(par.getValue(), "UTF-8"));
			}
			// The length is counted in UTF-8 bytes, not characters, because accented values take
			// more than one byte each.
			byte[] dados = corpo.toString().getBytes("UTF-8");

			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			// The declared length must match the bytes written below, so the whole body is built
			// before the connection opens.
			conn.setFixedLengthStreamingMode(dados.length);
			OutputStream out = conn.getOutputStream();
			out.write(dados);
			out.close();

			// Any code other than 200, including other 2xx codes and redirects, is reported as an
			// error carrying the status line.
			int codigo = conn.getResponseCode();
			if (codigo == HttpURLConnection.HTTP_OK) {
				InputStream in = conn.getInputStream();
				ByteArrayOutputStream lido = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				int n;
				while ((n = in.read(buffer)) != -1)
					lido.write(buffer, 0, n);
				in.close();
				retorno.setStrJson(lido.toString("UTF-8"));
				retorno.setMens_Erro("");
			} else {
				retorno.setMens_Erro("HTTP " + codigo + " " + conn.getResponseMessage());
			}
		} catch (Exception e) {
			// Every failure, whether in encoding, connecting or reading, becomes a result instead
			// of a thrown exception, so onPostExecute always gets a cls_retorno.
			retorno.setMens_Erro(e.toString());
		} finally {
			// conn is still null when the URL or openConnection fails, hence the check.
			if (conn != null)
				conn.disconnect();
		}
		return retorno;
	}

	@Override
	protected void onPostExecute(cls_retorno objretorno) {
		// Runs on the UI thread, so the listener may update views.
		callback.onTaskComplete_async(objretorno);
	}
}
