/*
 * A single smoke test starts the activity from a launcher intent. It checks that the activity
 * becomes the shared static context, that one billing connection is bound and that a Tapjoy
 * instance exists, then prints the package, the class and the store the helper detects.
 */
package com.fenterio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.fenterio.iap.DthIapHelper;
import com.tapjoy.TapjoyConnect;

import org.junit.Test;

/** The start: launches DthActivity under Robolectric, as the device would, and prints what started. */
public class StartExample extends GameTest
{
	@Test
	public void startsAndHandsItselfOn()
	{
		start(new Intent(Intent.ACTION_MAIN));
		assertSame(activity, DthActivity.currentContext);
		// Exactly one bound connection shows that starting the activity bound the billing service
		// once.
		assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
		assertNotNull(TapjoyConnect.getTapjoyConnectInstance());
		System.out.println("Started " + activity.getPackageName() + "/" + activity.getLocalClassName()
				+ "; billing connected: " + !shadowOf(app).getBoundServiceConnections().isEmpty()
				+ "; store: " + (DthIapHelper.isAmazon() ? "Amazon" : "Google Play"));
	}
}
