/*
 * Shows a non-focusable banner dialog anchored to the bottom of the screen, holding a web view,
 * and supplies a device advertising ID. A host activity must be registered through onCreate before
 * any other call, because the constructor, the network check and the ID lookup all use it. At most
 * one dialog is kept in a static field: showAd creates it only when a network is connected and
 * none exists yet, while hiding or onDestroy dismisses it and clears the field. showAd_sync posts
 * showAd to the UI thread.
 */
package com.fenterio.ads;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.fenterio.thefortune.R;

import java.io.IOException;

public class DthAdsDialog extends Dialog {
	
	// 广告是否开启
	private static boolean enableBanner = true;
	
	private static Activity activity = null; 
	/**
	 * Non-null only while a banner is shown; isDisplaying reads this field.
	 */
	private static DthAdsDialog dialog = null;
	
    //创建ADS之前的的回调
    public static void onCreate(Activity ac){
    	activity = ac;
    }
	
	public DthAdsDialog(Context context) {
		super(context, R.style.ThemeDialogCustom);
		
		this.requestWindowFeature(Window.FEATURE_NO_TITLE); 
		
		// The owner and the inflater come from the static activity, not from the context argument,
		// so onCreate must have run first.
		this.setOwnerActivity(activity);
		
		LayoutInflater inflater = LayoutInflater.from(activity);  
		View v = inflater.inflate(R.layout.banner, null);
		this.setContentView(v);
		
		// 不获取焦点，并清除背景变暗
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, 
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_DIM_BEHIND);		
		this.getWindow().setGravity(Gravity.BOTTOM);
		
		WebView wv = v.findViewById(R.id.webview);
		wv.loadUrl("http://www.banner-host.example/banner/banner.asp?platform=android");	
	}
	
	 //Activity销毁 回调
    public static void onDestroy(){
    	
    	if (dialog != null){
    		dialog.dismiss();
			dialog = null;
    	} 
    	
    }
	
	public static void showAd(boolean show){
		if (show){
			try{
				ConnectivityManager cm = (ConnectivityManager)activity.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo netInfo = cm.getActiveNetworkInfo();
				
				// With no connected network nothing happens and dialog stays null, so a later
				// showAd(true) tries again.
				if (netInfo != null && netInfo.isConnected()){	
					if (dialog == null){
						dialog = new DthAdsDialog(activity);
						dialog.show();
						Log.v("DthError", "show Banner");
					}
				}
			}catch(Exception e){
				// Exceptions are only logged, so a failed show leaves dialog unchanged.
				e.printStackTrace();	
			}
		}else{
			// Hiding when no banner is shown does nothing.
			if (dialog != null){
				dialog.dismiss();
				dialog = null;	
				Log.v("DthError", "hide Banner");
			}
		}
	}
	
	public static boolean isDisplaying(){
		return dialog != null;
	}

	public static void showAd_sync(final boolean show){
		Log.v("DthError","call showAd_sync");
		// Posting to the UI thread lets callers on any thread toggle the banner, because dialogs
		// must be created and dismissed on that thread.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				showAd(show);
			}
		});
	}
	
	public static void setEnableBanner(boolean enable) {
		enableBanner = enable;
	}
	
	public static String getAdertisingAd() {
		String id = null;
		
		try {
			// This lookup blocks on I/O; any caught exception leaves id null and falls through to
			// the stored fallback.
			id = AdvertisingIdClient.getAdvertisingIdInfo(activity).getId();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (GooglePlayServicesRepairableException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (GooglePlayServicesNotAvailableException e) {
			e.printStackTrace();			
		}
		
		// Fallback ID is made once and persisted, so later calls return the same value:
		// "generated_id_" followed by 16 random decimal digits.
		if (id == null) {
			final String PREFERENCES = "gaia_odyssey_shared_preferences";
			final SharedPreferences savedInfo = activity.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
			final String IDKEY = "device_id";
			if (!savedInfo.contains(IDKEY)) {
				StringBuilder clientId = new StringBuilder();
				clientId.append("generated_id_");
				for (int i = 0; i < 16; i++) {
					clientId.append((int)(Math.random() * 10));
				}
				
				id = clientId.toString();
				
				SharedPreferences.Editor edit = savedInfo.edit();
				edit.putString(IDKEY, id);
				// commit writes synchronously, so the ID is saved before it is returned.
				edit.commit();
			} else {
				id = savedInfo.getString(IDKEY, "not_id_found");
			}
		}
		
		return id;
	}
}
