/*
 * Fetches an image over HTTP off the main thread and hands the decoded Bitmap to a callback on the
 * main thread. The URL is fixed in the constructor, so execute() is called with no arguments and
 * any params are ignored.
 */
package br.com.draroren.ziptaxi;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class DownloadImagem extends AsyncTask<String, Void, Bitmap>
{
	private String fileUrl = "";
	private AsyncTaskCompleteListenerDownloadImage callback;
	
	public DownloadImagem(Context context, String fileUrl, AsyncTaskCompleteListenerDownloadImage callback) {
		super();

		this.vcontext = context;
		this.fileUrl = fileUrl;
		this.callback = callback;
	}

	private Context vcontext;
	
	@Override
	protected Bitmap doInBackground(String... params) {
		// Stays null for a non-200 response, a body that is not an InputStream, undecodable data
		// or any exception, so callbacks must accept null.
		Bitmap myBitmap = null;
	     try 
	     {
	    	 URL myFileUrl = new URL (fileUrl);
	         HttpURLConnection conn = (HttpURLConnection) myFileUrl.openConnection();
	         conn.setDoInput(true);
	         conn.connect();
	         
	         if(conn.getResponseCode() == HttpURLConnection.HTTP_OK)
	         {
		         Object response = conn.getContent();
		         InputStream inputStream = null;
		         if (response instanceof InputStream)
		         {
		        	 inputStream = (InputStream)response;
		         }
		         else
		        	 throw(new IOException("URLConnection response is not instanceof InputStream"));

	        	 myBitmap = BitmapFactory.decodeStream(inputStream);
	        	 inputStream.close();
	    	 }
	         conn.disconnect();
	         
	     } 
	     catch (MalformedURLException e)
	     {

	     } catch (IOException e) {
		 }
	     catch (Exception e) 
	     {
		 }
		return myBitmap;
	}
	
	@Override
	protected void onPostExecute(Bitmap objretorno) {
		super.onPostExecute(objretorno);

		// Runs on the UI thread, so the listener may touch views directly.
		callback.onTaskComplete_DownloadImagem(objretorno);
	}
}
