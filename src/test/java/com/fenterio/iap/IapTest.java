/*
 * Tests the purchase helper against three stores: Google Play through the bound billing service,
 * Amazon when the installer is Amazon's store, and MyCard. Each test starts the activity and
 * drives a price query or purchase. It plays the person by calling pay and the game server by
 * calling markPaid, then waits until the helper stops purchasing. A store purchase is consumed or
 * fulfilled only after the server reports it paid; unverified ones remain for
 * processPendingPurchase.
 */
package com.fenterio.iap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;

import com.amazon.device.iap.PurchasingService;
import com.fenterio.GameTest;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import tw.com.mycard.paymentsdk.baseLib.Config;

public class IapTest extends GameTest
{
	/**
	 * The activity's shadow exposes the purchase screen requests and lets a test deliver activity
	 * results to it.
	 */
	private ShadowActivity screen()
	{
		return shadowOf(activity);
	}

	/** the MyCard trades the app keeps until verified. */
	private SharedPreferences trades()
	{
		// Mode 0 is MODE_PRIVATE.
		return app.getSharedPreferences(DthIapHelper.MY_CARD_SHARED_PREFERENCES_NAME, 0);
	}

	// Play: prices, purchase screen and its answers

	@Test
	public void playPricesFillKnownSlots()
	{
		start(new Intent());
		// The third slot starts as "kept" to show that a sku the store does not know leaves its
		// slot untouched.
		String[] prices = {null, null, "kept"};
		DthIapHelper.queryItems(new String[] {"gold_100", "gold_500", "unknown"}, prices);
		// 990000 micros in USD comes back as "0.99USD", the amount with the currency code appended
		// directly.
		assertArrayEquals(new String[] {"0.99USD", "4.99USD", "kept"}, prices);
	}

	@Test
	public void playPurchasePaidAndVerifiedIsConsumed() throws Exception
	{
		start(new Intent());
		DthIapHelper.purchaseItem("gold_100");
		assertTrue(DthIapHelper.isPurchasing());
		// 1001 is the request code the helper starts the purchase screen with, and the result must
		// come back under the same code.
		assertEquals(1001, screen().getLastIntentSenderRequest().requestCode);
		assertEquals("gold_100", shadowOf(app).getNextStartedActivity().getStringExtra("sku"));
		Intent answer = billing.pay("gold_100");
		// pay makes the item owned and returns the screen's answer, and marking its purchase data
		// paid lets the server verify it.
		server.markPaid(answer.getStringExtra("INAPP_PURCHASE_DATA"));
		screen().callOnActivityResult(1001, Activity.RESULT_OK, answer);
		await(() -> !DthIapHelper.isPurchasing());
		// No longer owned means the helper consumed the purchase after the server verified it.
		assertFalse(billing.isOwned("gold_100"));
	}

	@Test
	public void playPurchaseRefusedOrCancelledIsNotConsumed() throws Exception
	{
		start(new Intent());
		DthIapHelper.purchaseItem("gold_100");
		// The purchase is paid at the store but never marked paid at the server, so verification
		// fails and the item must stay owned.
		screen().callOnActivityResult(1001, Activity.RESULT_OK, billing.pay("gold_100"));
		await(() -> !DthIapHelper.isPurchasing());
		assertTrue(billing.isOwned("gold_100"));

		DthIapHelper.purchaseItem("gold_500");
		// A cancelled screen answers RESPONSE_CODE 1, and the helper must stop purchasing at once,
		// without waiting on the looper.
		screen().callOnActivityResult(1001, Activity.RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 1));
		assertFalse(DthIapHelper.isPurchasing());
		assertFalse(billing.isOwned("gold_500"));
	}

	@Test
	public void playAlreadyOwnedIsCheckedOut() throws Exception
	{
		start(new Intent());
		// Because the item is already owned, getBuyIntent answers 7, no purchase screen starts,
		// and the helper checks the existing purchase out instead.
		server.markPaid(billing.pay("gold_500").getStringExtra("INAPP_PURCHASE_DATA"));
		DthIapHelper.purchaseItem("gold_500");
		assertNull(screen().getLastIntentSenderRequest());
		await(() -> !billing.isOwned("gold_500"));
	}

	@Test
	public void pendingPurchasesAreCheckedOut() throws Exception
	{
		start(new Intent());
		server.markPaid(billing.pay("gold_100").getStringExtra("INAPP_PURCHASE_DATA"));
		billing.pay("gold_500");
		SharedPreferences trades = trades();
		// Keys are trade ids and values are auth codes, and only "code-paid" is known to the
		// server as paid.
		trades.edit().putString("00001paid", "code-paid").putString("00002unpaid", "code-unpaid").commit();
		server.markPaid("code-paid");
		DthIapHelper.processPendingPurchase();
		// Only the verified Play purchase and the verified MyCard trade are cleared, while the
		// unverified ones stay for a later pass.
		await(() -> !billing.isOwned("gold_100") && !trades.contains("00001paid"));
		assertTrue(billing.isOwned("gold_500"));
		assertTrue(trades.contains("00002unpaid"));
	}

	// Amazon: installed from Amazon's store

	private void startFromAmazon()
	{
		// The installer is set to Amazon's store package before start, so the helper takes the
		// Amazon path.
		app.getPackageManager().setInstallerPackageName(app.getPackageName(), "com.amazon.venezia");
		PurchasingService.addProduct("gold_100", "$0.99");
		start(new Intent());
	}

	@Test
	public void amazonPricesPurchaseAndFulfillment() throws Exception
	{
		startFromAmazon();
		String[] prices = new String[2];
		DthIapHelper.queryItems(new String[] {"gold_100", "unknown"}, prices);
		// Amazon prices come back as the catalogue gives them, and the unknown sku's slot stays
		// null.
		assertArrayEquals(new String[] {"$0.99", null}, prices);

		// pay is called before purchaseItem so the purchase answers SUCCESSFUL with this receipt.
		String receipt = PurchasingService.pay("gold_100");
		server.markPaid(receipt);
		DthIapHelper.purchaseItem("gold_100");
		await(() -> !DthIapHelper.isPurchasing());
		assertTrue(PurchasingService.isFulfilled(receipt));
	}

	@Test
	public void amazonUnpaidFailsAndUnverifiedWaitsForPendingPurchases() throws Exception
	{
		startFromAmazon();
		// Without pay the purchase answers FAILED, and the helper must still stop purchasing.
		DthIapHelper.purchaseItem("gold_100");
		await(() -> !DthIapHelper.isPurchasing());

		String receipt = PurchasingService.pay("gold_100");
		DthIapHelper.purchaseItem("gold_100");
		await(() -> !DthIapHelper.isPurchasing());
		assertFalse(PurchasingService.isFulfilled(receipt));
		server.markPaid(receipt);
		// The paid receipt was left unfulfilled, so getPurchaseUpdates lists it again, and after
		// markPaid the server now verifies it.
		DthIapHelper.processPendingPurchase();
		await(() -> PurchasingService.isFulfilled(receipt));
	}

	// MyCard

	private Intent purchaseMyCard()
	{
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
		start(new Intent());
		DthIapHelper.purchaseMyCard("gold_100");
		// Returns the MyCard pay screen intent, or null when none was started.
		return shadowOf(app).getNextStartedActivity();
	}

	private void answerMyCard(Intent pay, String payResult) throws Exception
	{
		SharedPreferences trades = trades();
		// A single trade is stored here, so its key is the trade id passed back as facTradeSeq.
		String trade = trades.getAll().keySet().iterator().next();
		// The result has returnCode "1" and the given payResult: "3" is answered as paid and "0"
		// as failed in these tests.
		String result = new JSONObject().put("returnCode", "1").put("payResult", payResult).put("facTradeSeq", trade).toString();
		screen().receiveResult(pay, Activity.RESULT_OK, new Intent().putExtra(Config.PaySDK_Result, result));
		await(() -> !DthIapHelper.isPurchasing());
	}

	@Test
	public void myCardPaidIsVerifiedAndDropped() throws Exception
	{
		Intent pay = purchaseMyCard();
		SharedPreferences trades = trades();
		assertEquals(1, trades.getAll().size());
		// The stored value is the auth code, and the same code is handed to the pay screen.
		String authCode = (String) trades.getAll().values().iterator().next();
		assertEquals(authCode, pay.getStringExtra("authCode"));
		assertTrue(pay.getBooleanExtra("sandbox", false));
		server.markPaid(authCode);
		answerMyCard(pay, "3");
		assertTrue(trades.getAll().isEmpty());
	}

	@Test
	public void myCardFailedIsDropped() throws Exception
	{
		Intent pay = purchaseMyCard();
		// A failed payment drops the trade without any server verification.
		answerMyCard(pay, "0");
		assertTrue(trades().getAll().isEmpty());
	}

	@Test
	public void myCardWithoutAuthCodeShowsNoPayScreen()
	{
		// With the server stopped no auth code can be fetched, so no pay screen starts and
		// purchasing ends.
		server.stop();
		assertNull(purchaseMyCard());
		assertFalse(DthIapHelper.isPurchasing());
	}
}
