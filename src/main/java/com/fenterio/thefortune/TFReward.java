/*
 * Static entry points that run reward actions on the UI thread of DthActivity.currentContext. They
 * open a store page for rating, open a Facebook page, start a friend invite through DthFacebook,
 * or show Tapjoy offers or a full-screen ad. The given sessionId is set as the Tapjoy user id
 * before offers or ads are shown.
 */
package com.fenterio.thefortune;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;

import com.fenterio.DthActivity;
import com.fenterio.iap.DthIapHelper;
import com.fenterio.net.DthFacebook;
import com.tapjoy.TapjoyConnect;
import com.tapjoy.TapjoyFullScreenAdNotifier;

public class TFReward
{
	/**
	 * Non-null while a full-screen ad is being fetched. showVideo ignores new calls until one of
	 * the fetch callbacks clears it.
	 */
	static ProgressDialog prepareVideoDialog = null;
	
	public static void askForRating()
	{
		((Activity)DthActivity.currentContext).runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// When DthIapHelper.isAmazon() is true, opens a fixed product page; otherwise
				// opens the market details page for this package name.
				if (DthIapHelper.isAmazon())
				{
					DthActivity.currentContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.amazon.com/gp/product/EXAMPLE0000")));
				}
				else
				{
					DthActivity.currentContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + DthActivity.currentContext.getPackageName())));
				}
			}
		});
	}
	
	public static void askForLike(final int language)
	{
		((Activity)DthActivity.currentContext).runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// A language of 0 opens the first page; any other value opens the second.
				switch (language)
				{
				case 0:
				{
					DthActivity.currentContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/pages/Example-Studio-Page/000000000000000")));
					break;
				}
				default:
				{
					DthActivity.currentContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/ExampleStudio")));
					break;
				}
				}
			}
		});
	}
	
	public static void inviteFriends(final String title, final String message, final String inviteCode, final String[] invitedFriendIds)
	{
		((Activity)DthActivity.currentContext).runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// DthFacebook.inviteFriends posts its own work to the UI thread as well, so the
				// dialog opens one hop later.
				DthFacebook.inviteFriends(title, message, inviteCode, invitedFriendIds);
			}
		});
	}
	
	public static void showOffers(final String sessionId)
	{
		((Activity)DthActivity.currentContext).runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// The user id is set first so the offer wall opens under this session id.
				TapjoyConnect.getTapjoyConnectInstance().setUserID(sessionId);
				TapjoyConnect.getTapjoyConnectInstance().showOffers();
			}
		});
	}
	
	public static void showVideo(final String sessionId)
	{
		((Activity)DthActivity.currentContext).runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if (prepareVideoDialog == null)
				{
		    		prepareVideoDialog = new ProgressDialog(DthActivity.currentContext);
		    		// Not cancelable, so the user waits until one of the two fetch callbacks
		    		// dismisses it.
		    		prepareVideoDialog.setCancelable(false);
		    		prepareVideoDialog.setOwnerActivity((DthActivity)DthActivity.currentContext);
		    		prepareVideoDialog.show();
		    		
		    		TapjoyConnect.getTapjoyConnectInstance().setUserID(sessionId);
					TapjoyConnect.getTapjoyConnectInstance().getFullScreenAd(new TapjoyFullScreenAdNotifier()
					{
						@Override
						public void getFullScreenAdResponse()
						{
							// Dismisses and clears the dialog before showing the ad, so a later
							// showVideo call can start a new fetch.
							prepareVideoDialog.dismiss();
							prepareVideoDialog = null;
							
							TapjoyConnect.getTapjoyConnectInstance().showFullScreenAd();
			            }
			            
						@Override
						public void getFullScreenAdResponseFailed(int error)
				        {
							// On failure the dialog is only dismissed and cleared; no ad is shown.
							prepareVideoDialog.dismiss();
							prepareVideoDialog = null;
				        }
					});
				}
			}
		});
	}
}
