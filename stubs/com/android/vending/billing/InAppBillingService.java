// Stand-in for the Play Store's in-app billing service (a billing service: not rebuilt). Whoever sets it
// up gives the catalogue; nothing is owned until a test's own call to pay() stands for the person paying
// on the purchase screen. It holds no Play signing key, so purchases come unsigned. The host hands it
// to the app for bindService, as the device would.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class InAppBillingService extends IInAppBillingService.Stub
{
	private final Context context;
	/** sku details by sku. */
	private final Map<String, JSONObject> catalogue = new ConcurrentHashMap<>();
	/** purchase data of owned items by sku. */
	private final Map<String, JSONObject> owned = new ConcurrentHashMap<>();

	public InAppBillingService(Context context)
	{
		this.context = context;
	}

	public void addProduct(String sku, long priceMicros, String currency) throws JSONException
	{
		catalogue.put(sku, new JSONObject().put("productId", sku).put("type", "inapp")
				.put("price_amount_micros", String.valueOf(priceMicros)).put("price_currency_code", currency));
	}

	/** The person pays for sku on the purchase screen: it is owned, and this is the screen's answer. */
	public Intent pay(String sku) throws JSONException
	{
		JSONObject purchase = new JSONObject().put("orderId", "GPA." + UUID.randomUUID())
				.put("packageName", context.getPackageName()).put("productId", sku)
				.put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
				.put("purchaseToken", UUID.randomUUID().toString());
		owned.put(sku, purchase);
		return new Intent().putExtra("RESPONSE_CODE", 0)
				.putExtra("INAPP_PURCHASE_DATA", purchase.toString()).putExtra("INAPP_DATA_SIGNATURE", "");
	}

	@Override
	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
	{
		ArrayList<String> details = new ArrayList<>();
		for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST"))
		{
			if (catalogue.containsKey(sku))
			{
				details.add(catalogue.get(sku).toString());
			}
		}
		Bundle result = answer(0);
		result.putStringArrayList("DETAILS_LIST", details);
		return result;
	}

	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
	{
		if (!catalogue.containsKey(sku))
		{
			return answer(4); // item unavailable
		}
		if (owned.containsKey(sku))
		{
			return answer(7); // item already owned
		}
		Intent screen = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending")
				.putExtra("sku", sku).putExtra("developerPayload", developerPayload);
		Bundle result = answer(0);
		result.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, screen, PendingIntent.FLAG_IMMUTABLE));
		return result;
	}

	@Override
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
	{
		ArrayList<String> items = new ArrayList<>();
		ArrayList<String> data = new ArrayList<>();
		ArrayList<String> signatures = new ArrayList<>();
		for (Map.Entry<String, JSONObject> purchase : owned.entrySet())
		{
			items.add(purchase.getKey());
			data.add(purchase.getValue().toString());
			signatures.add("");
		}
		Bundle result = answer(0);
		result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
		result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return result;
	}

	@Override
	public int consumePurchase(int apiVersion, String packageName, String purchaseToken)
	{
		for (Map.Entry<String, JSONObject> purchase : owned.entrySet())
		{
			if (purchaseToken.equals(purchase.getValue().optString("purchaseToken")))
			{
				owned.remove(purchase.getKey());
				return 0;
			}
		}
		return 8; // item not owned
	}

	/** whether sku is owned (not yet consumed). */
	public boolean isOwned(String sku)
	{
		return owned.containsKey(sku);
	}

	private static Bundle answer(int responseCode)
	{
		Bundle result = new Bundle();
		result.putInt("RESPONSE_CODE", responseCode);
		return result;
	}
}
