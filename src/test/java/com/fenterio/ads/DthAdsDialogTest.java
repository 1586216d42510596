/*
 * Tests the ad banner dialog and the advertising id: showing and hiding the banner, its placement
 * and page, closing it when the activity is destroyed, and keeping it hidden without a network.
 * For the id, it checks generation without Play Services, reading it from Play Services, and reuse
 * on a second call.
 */
package com.fenterio.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.view.Gravity;
import android.webkit.WebView;

import com.fenterio.GameTest;
import com.fenterio.thefortune.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class DthAdsDialogTest extends GameTest
{
	@Test
	public void bannerShowsAtTheBottomAndHides()
	{
		start(new Intent());
		DthAdsDialog.showAd(true);
		// The latest dialog Robolectric recorded is the banner that showAd just opened.
		DthAdsDialog banner = (DthAdsDialog) ShadowDialog.getLatestDialog();
		assertTrue(banner.isShowing() && DthAdsDialog.isDisplaying());
		assertEquals(Gravity.BOTTOM, banner.getWindow().getAttributes().gravity);
		WebView webview = banner.findViewById(R.id.webview);
		assertEquals("http://www.banner-host.example/banner/banner.asp?platform=android", shadowOf(webview).getLastLoadedUrl());
		DthAdsDialog.showAd(false);
		assertFalse(banner.isShowing() || DthAdsDialog.isDisplaying());

		// The _sync variant is shown the same way; destroying the activity must then close it and
		// clear the displaying flag.
		DthAdsDialog.showAd_sync(true);
		banner = (DthAdsDialog) ShadowDialog.getLatestDialog();
		assertTrue(banner.isShowing());
		controller.destroy();
		assertFalse(banner.isShowing() || DthAdsDialog.isDisplaying());
	}

	@Test
	public void noBannerOffline()
	{
		start(new Intent());
		// A null active network is what ConnectivityManager reports when the device has no
		// connection.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		DthAdsDialog.showAd(true);
		assertFalse(DthAdsDialog.isDisplaying());
	}

	@Test
	public void advertisingIdIsGeneratedAndKeptWithoutPlayServices()
	{
		start(new Intent());
		String id = DthAdsDialog.getAdertisingAd();
		// The id must be "generated_id_" followed by exactly sixteen digits; passing id as the
		// message shows the actual value on failure.
		assertTrue(id, id.matches("generated_id_[0-9]{16}"));
		assertEquals(id, DthAdsDialog.getAdertisingAd());
	}

	@Test
	public void advertisingIdComesFromPlayServices()
	{
		PackageInfo playServices = new PackageInfo();
		playServices.packageName = "com.google.android.gms";
		// Installing a package with this name is what lets the app find Play Services.
		shadowOf(app.getPackageManager()).installPackage(playServices);
		start(new Intent());
		String id = DthAdsDialog.getAdertisingAd();
		assertFalse(id.startsWith("generated_id_"));
		assertEquals(id, DthAdsDialog.getAdertisingAd());
	}
}
