/*
 * Tests the reward actions. Rating opens the Play or Amazon page depending on the installer, and
 * liking opens a Facebook page chosen by the language index. Offers and video open Tapjoy screens
 * carrying the user id. Video first shows a progress dialog that closes once the main looper runs,
 * and shows no ad when offline.
 */
package com.fenterio.thefortune;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.fenterio.GameTest;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

public class TFRewardTest extends GameTest
{
	private Intent nextScreen()
	{
		// Each call removes the next started activity, so successive calls see successive screens.
		return shadowOf(app).getNextStartedActivity();
	}

	@Test
	public void ratingOpensTheStorePage()
	{
		start(new Intent());
		TFReward.askForRating();
		assertEquals("market://details?id=com.fenterio.thefortune", nextScreen().getDataString());
	}

	@Test
	public void ratingOpensAmazonWhenInstalledFromIt()
	{
		// The installer is set before start, as for Amazon purchases, so rating takes the Amazon
		// path.
		app.getPackageManager().setInstallerPackageName(app.getPackageName(), "com.amazon.venezia");
		start(new Intent());
		TFReward.askForRating();
		assertEquals("http://www.amazon.com/gp/product/EXAMPLE0000", nextScreen().getDataString());
	}

	@Test
	public void likeOpensThePageOfTheLanguage()
	{
		start(new Intent());
		TFReward.askForLike(0);
		assertEquals("https://www.facebook.com/pages/Example-Studio-Page/000000000000000", nextScreen().getDataString());
		// Index 0 and index 1 lead to different pages.
		TFReward.askForLike(1);
		assertEquals("https://www.facebook.com/ExampleStudio", nextScreen().getDataString());
	}

	@Test
	public void offersOpenForTheUser()
	{
		start(new Intent());
		TFReward.showOffers("session-7");
		Intent offers = nextScreen();
		assertEquals("com.tapjoy.OFFERS", offers.getAction());
		assertEquals("session-7", offers.getStringExtra("user_id"));
	}

	private Dialog showVideo()
	{
		TFReward.showVideo("session-7");
		Dialog progress = ShadowDialog.getLatestDialog();
		// The progress dialog shows at once, and it is dismissed once the work queued on the main
		// looper runs.
		assertTrue(progress instanceof ProgressDialog && progress.isShowing());
		ShadowLooper.idleMainLooper();
		assertFalse(progress.isShowing());
		return progress;
	}

	@Test
	public void videoShowsProgressThenTheAd()
	{
		start(new Intent());
		showVideo();
		Intent ad = nextScreen();
		assertEquals("com.tapjoy.FULL_SCREEN_AD", ad.getAction());
		assertEquals("session-7", ad.getStringExtra("user_id"));
	}

	@Test
	public void videoFetchFailsOffline()
	{
		start(new Intent());
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		showVideo();
		// Offline, the fetch fails after the progress closes, and no ad screen starts.
		assertNull(nextScreen());
	}
}
