/*
 * Hosts the game on Android: it drives the ad, billing and Facebook helpers through the activity
 * lifecycle and routes activity results to them by request code. Its static methods relay purchase
 * checks, MyCard auth codes and friend invites to the game server through askServer, which reads
 * the server URL from the context that onCreate stores. Network errors, refusals and non-200
 * answers all reach callers as null, and the wrappers turn that into false or "".
 */
package com.fenterio;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.fenterio.ads.DthAdsDialog;
import com.fenterio.iap.DthIapHelper;
import com.fenterio.net.DthFacebook;
import com.fenterio.thefortune.R;
import com.tapjoy.TapjoyConnect;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import tw.com.mycard.paymentsdk.baseLib.Config;

public class DthActivity extends Activity
{
	/**
	 * Until the first onCreate this is null, so askServer throws inside its try and returns null.
	 */
	public static Context currentContext = null;
	
	/** invite code from an incoming invitation, for the game to prefill. */
	public static String defaultInviteCode = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		currentContext = this;
		
		DthAdsDialog.onCreate(this);
		DthIapHelper.onCreate(this);
		DthFacebook.onCreate(this);
		TapjoyConnect.requestTapjoyConnect(this, getString(R.string.tapjoy_app_id), getString(R.string.tapjoy_secret_key));
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		DthIapHelper.onResume();
	}
	
	@Override
	protected void onDestroy()
	{
		DthAdsDialog.onDestroy();
		DthIapHelper.onDestroy();
		DthFacebook.onDestroy();
		super.onDestroy();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Any code other than 1001 or MyCard's request code goes to Facebook, so a new
		// startActivityForResult code must be routed here before that fallback.
		if (requestCode == 1001)
		{
			DthIapHelper.onPurchaseResponse(resultCode, data);
		}
		else if (requestCode == Config.PaySDK_RequestCode)
		{
			DthIapHelper.onPurchaseResponseMyCard(resultCode, data);
		}
		else
		{
			DthFacebook.onActivityResult(this, requestCode, resultCode, data);
		}
	}
	
	/** asks the game's server; null when it can't be reached or refuses. */
	static String askServer(String path, String... params)
	{
		try
		{
			// Params alternate name and value, and only values are encoded: ("verifyPurchase",
			// "purchaseInfo", "a b", "signature", "s") gives
			// <server>verifyPurchase?purchaseInfo=a+b&signature=s& with a trailing '&'. An odd
			// count or a null value throws and ends in the catch as null.
			StringBuilder url = new StringBuilder(currentContext.getString(R.string.game_server_url)).append(path).append('?');
			for (int i = 0; i < params.length; i += 2)
			{
				url.append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8")).append('&');
			}
			HttpURLConnection connection = (HttpURLConnection)new URL(url.toString()).openConnection();
			// Each limit is 10 s, and a timeout also ends in the catch as null.
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			try
			{
				// A refusal such as 403 returns the same null as a network error, so callers
				// cannot tell them apart.
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				{
					return null;
				}
				// Only the first body line counts, and an empty body gives "" so that null still
				// means failure.
				String line = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8")).readLine();
				return line != null ? line : "";
			}
			finally
			{
				connection.disconnect();
			}
		}
		catch (Exception e)
		{
			Log.v("DthError", "game server " + path + ": " + e);
			return null;
		}
	}
	
	public static boolean verifyPurchase(String purchaseInfo, String signature)
	{
		// Only a body of exactly "true" passes; null, "" or "TRUE" count as not verified.
		return "true".equals(askServer("verifyPurchase", "purchaseInfo", purchaseInfo, "signature", signature));
	}
	
	public static boolean verifyAmazonPurchase(String receiptId, String userId)
	{
		return "true".equals(askServer("verifyAmazonPurchase", "receiptId", receiptId, "userId", userId));
	}
	
	public static boolean verifyMyCardPurchase(String authCode, boolean sandbox)
	{
		return "true".equals(askServer("verifyMyCardPurchase", "authCode", authCode, "sandbox", String.valueOf(sandbox)));
	}
	
	public static String getMyCardAuthCode(String deviceId, String facTradSeq)
	{
		String authCode = askServer("getMyCardAuthCode", "deviceId", deviceId, "facTradSeq", facTradSeq);
		// Failure comes back as "" rather than null.
		return authCode != null ? authCode : "";
	}
	
	public static void onInviteFriends(final String[] ids)
	{
		// called on the UI thread: reach the server off it.
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				// The reply is ignored. Ids are joined as "1,2" and then sent encoded as
				// ids=1%2C2.
				askServer("onInviteFriends", "ids", TextUtils.join(",", ids));
			}
		}).start();
	}
	
	public static void setDefaultInviteCode(String code)
	{
		defaultInviteCode = code;
	}
}
