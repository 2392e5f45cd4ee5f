/*
 * Device helpers. An instance keeps a context and a font that it loads from the assets once, and
 * uses that context to check whether the GPS and network location providers are on. The static
 * methods take a context on each call and cover vibration, a notification sound, connectivity and
 * Play Services checks, a best-effort user position, and version, platform and device strings.
 */
package br.com.draroren.ziptaxi.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.model.LatLng;

public class Util {

	private Typeface tfHelveticaNeue;
	private Context vcontext;

	public Typeface getTfHelveticaNeue() {
		return this.tfHelveticaNeue;
	}
	
	public Util(Context context) {
		
		vcontext        = context;
        // Loaded once for each Util instance and returned by getTfHelveticaNeue; creating many
        // instances loads the asset again each time.
        tfHelveticaNeue = Typeface.createFromAsset(context.getAssets(), "fonts/HelveticaNeue.ttf");
        
	}
	
	public static void Vibrador(Context contexto, int milissegundos) {
		
	    Vibrator v = (Vibrator) contexto.getSystemService(Context.VIBRATOR_SERVICE);
        // The duration is in milliseconds, and the int is widened to the long that vibrate takes.
        v.vibrate(milissegundos);
	
	}
    
    public Boolean StatusGPS() {
    	
    	// Reports only whether the provider is switched on, not whether it currently has a fix.
    	LocationManager lm = (LocationManager) vcontext.getApplicationContext().getSystemService(Context.LOCATION_SERVICE); 
    	boolean enabledGPS = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);  
    	
   		return enabledGPS;
   	
    }
   
    public Boolean StatusNetwork() {
    	
    	LocationManager lm = (LocationManager) vcontext.getApplicationContext().getSystemService(Context.LOCATION_SERVICE); 
    	boolean enabledNetwork = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);		
    	
   		return enabledNetwork;
    	
    }
    
	public static void TocarSom(Context context) {
    	
		Uri alarmSound  = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		Ringtone r      = RingtoneManager.getRingtone(context, alarmSound);
        // Plays the device's default notification sound once, using the caller's context.
        r.play();
    
	}  
    
	public static boolean isNetworkAvailable(Context context) {
		
	    // Returns true as soon as any network reports CONNECTED, and false when the service is
	    // missing or no network is connected.
	    ConnectivityManager connectivity = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    if (connectivity != null) {
	         NetworkInfo[] info = connectivity.getAllNetworkInfo();
	         if (info != null) {
	            for (int i = 0; i < info.length; i++) {
	                if (info[i].getState() == NetworkInfo.State.CONNECTED) {
	                    return true;
	                }
	            }
	        }
	    }
	    return false;
		
	}

	public static boolean isGooglePlayInstalled(Context context) {
		
	  // This check has a side effect: any status other than SUCCESS opens the Play Services page
	  // and returns false.
	  int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
	  if(status == ConnectionResult.SUCCESS) {
	    return true;
	  }
	  else {
	      // abre a página do Google Play Services na loja
	      String appPackageName = "com.google.android.gms";
	      Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id="+appPackageName));
	      intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
	      // Restricts the intent to that store package, so the link opens there rather than in a
	      // browser.
	      intent.setPackage("com.android.vending");
	      context.startActivity(intent);
		  return false;
	  } 
	}
	
	/**
	 * Never returns null. It tries the GPS last known fix first, then the network last known fix,
	 * and falls back to fixed default coordinates. No new location is requested, so the result can
	 * be stale.
	 */
	public static LatLng PegaPosicaoAtualCliente(Context contexto) {
  
		LatLng LocUsuario  = null;
		
    	LocationManager Atual;
    	Atual  = (LocationManager) contexto.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
    	
    	Location locGPS = Atual.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        
    	if (locGPS != null) 
    		LocUsuario = new LatLng(locGPS.getLatitude(), locGPS.getLongitude());
    	else {
    		Location locNET = Atual.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
    		if (locNET != null) 
   	    		LocUsuario = new LatLng(locNET.getLatitude(), locNET.getLongitude());
    	}
    	
    	if (LocUsuario == null) // se as localizaçoes estiverem desligadas
    		LocUsuario = new LatLng(-22.899993, -43.180517);
    	
		return LocUsuario;
    }
	
	public static String PegaNumeroDeVersao(Context c) 
    {
		String nu_versao = "";
	    try {
	        // Reads the package info for this app itself, with no flags.
	        PackageInfo pinfo = c.getPackageManager().getPackageInfo(c.getPackageName(),0);
	        int versionCode   = pinfo.versionCode;
	        String versionName = pinfo.versionName; 
	        // For example, versionCode 12 and versionName "1.3" give "12(1.3)".
	        nu_versao = String.valueOf(versionCode) + "(" + versionName + ")";
	    } catch (PackageManager.NameNotFoundException e) {
	    	// When the package lookup fails, the result is an empty string and nothing is thrown.
	    	nu_versao = "";
	    }
	    return nu_versao;
    }	
	
	public static String PegaNomeDaPlataforma() 
    {
        return "Android: " + Build.VERSION.RELEASE;
    }
	
	public static String PegaNomeDoAparelho() 
    {
        return Build.MANUFACTURER + " - " +
               Build.MODEL;
    }	
}
