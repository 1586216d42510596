/*
 * Before each test, every subclass gets a fresh game server listening on the port of the app's own
 * server URL. It also gets a billing service with two products, bound where the app looks for
 * Google Play billing. A test then calls start to run the activity through its lifecycle. After
 * each test the server stops, and the activity is destroyed unless the test already did it. await
 * polls a condition while draining the main looper, so work posted from other threads can finish.
 */
package com.fenterio;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;

import com.android.vending.billing.InAppBillingService;
import com.fenterio.server.GameServer;
import com.fenterio.thefortune.R;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** Starts the program as the device does: the game server's stand-in, the Play Store's billing stand-in bound for bindService, then DthActivity. */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTest
{
	protected Application app;
	protected GameServer server;
	protected InAppBillingService billing;
	protected ActivityController<DthActivity> controller;
	protected DthActivity activity;

	@Before
	public void setUpDevice() throws Exception
	{
		app = RuntimeEnvironment.getApplication();
		// The port is taken from the app's configured server URL, so the app's requests reach this
		// server without any change to its configuration.
		server = new GameServer(Uri.parse(app.getString(R.string.game_server_url)).getPort());
		billing = new InAppBillingService(app);
		// Prices are in micros: 990000 micros is 0.99 of the given currency.
		billing.addProduct("gold_100", 990000, "USD");
		billing.addProduct("gold_500", 4990000, "USD");
		// Robolectric hands this binder to any bindService call for this component name.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName("com.android.vending", "InAppBillingService"), billing);
	}

	protected void start(Intent intent)
	{
		// setup() runs create, start, postCreate, resume and visible in that order, so the
		// activity is fully running when start returns.
		controller = Robolectric.buildActivity(DthActivity.class, intent).setup();
		activity = controller.get();
	}

	@After
	public void tearDown()
	{
		server.stop();
		// controller is null when a test never called start, and the isDestroyed check avoids a
		// second destroy when the test destroyed the activity itself.
		if (controller != null && !activity.isDestroyed())
		{
			controller.destroy();
		}
	}

	/** Runs the main looper until the condition holds, as the device would while other threads work. */
	protected static void await(BooleanSupplier condition) throws InterruptedException
	{
		// A false condition is checked up to 1001 times with a 10 ms sleep after each check, so
		// the wait gives up after roughly ten seconds plus looper time.
		for (int i = 0; !condition.getAsBoolean(); i++)
		{
			if (i > 1000)
			{
				fail("timed out");
			}
			// Idling runs the tasks already posted to the main looper, which is where handlers in
			// other threads deliver their callbacks.
			ShadowLooper.idleMainLooper();
			Thread.sleep(10);
		}
	}
}
