// Stand-in for Tapjoy's SDK (an ad service: not rebuilt). The instance exists once connected; the offer
// wall and the full-screen ad are Tapjoy's screens, only started here. A full-screen ad is fetched when
// the device is online and fails when it is not; the notifier hears on the main thread.
package com.tapjoy;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

public class TapjoyConnect
{
	private static TapjoyConnect instance = null;
	private final Context context;
	private final String appId;
	private String userId = null;

	private TapjoyConnect(Context context, String appId)
	{
		this.context = context;
		this.appId = appId;
	}

	public static void requestTapjoyConnect(Context context, String appId, String secretKey)
	{
		instance = new TapjoyConnect(context, appId);
	}

	public static TapjoyConnect getTapjoyConnectInstance()
	{
		return instance;
	}

	public void setUserID(String userId)
	{
		this.userId = userId;
	}

	public void showOffers()
	{
		start("com.tapjoy.OFFERS");
	}

	public void getFullScreenAd(final TapjoyFullScreenAdNotifier notifier)
	{
		NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		final boolean online = network != null && network.isConnected();
		new Handler(Looper.getMainLooper()).post(() -> {
			if (online)
			{
				notifier.getFullScreenAdResponse();
			}
			else
			{
				notifier.getFullScreenAdResponseFailed(-1);
			}
		});
	}

	public void showFullScreenAd()
	{
		start("com.tapjoy.FULL_SCREEN_AD");
	}

	private void start(String screen)
	{
		context.startActivity(new Intent(screen).putExtra("app_id", appId).putExtra("user_id", userId));
	}
}
