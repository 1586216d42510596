// Stand-in for Amazon's In-App Purchasing API and the Amazon Appstore behind it (a billing service: not
// rebuilt). Whoever sets it up gives the catalogue. A purchase is unpaid (FAILED) unless a test's own
// call to pay() stands for the person paying; paid receipts stay unfulfilled until notifyFulfillment.
// It answers the registered listener on another thread.
package com.amazon.device.iap;

import android.content.Context;

import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class PurchasingService
{
	private static final UserData user = new UserData(UUID.randomUUID().toString());
	private static final Map<String, Product> catalogue = new ConcurrentHashMap<>();
	/** receipt ids paid by the person and not yet purchased, by sku. */
	private static final Map<String, String> paid = new ConcurrentHashMap<>();
	/** receipts purchased and not fulfilled yet, by receipt id. */
	private static final Map<String, Receipt> unfulfilled = new ConcurrentHashMap<>();
	private static PurchasingListener listener = null;

	public static void registerListener(Context context, PurchasingListener purchasingListener)
	{
		listener = purchasingListener;
	}

	public static void addProduct(String sku, String price)
	{
		catalogue.put(sku, new Product(price));
	}

	/** The person pays for sku on Amazon's purchase screen: the next purchase of sku succeeds. */
	public static String pay(String sku)
	{
		String receiptId = UUID.randomUUID().toString();
		paid.put(sku, receiptId);
		return receiptId;
	}

	public static boolean isFulfilled(String receiptId)
	{
		return !unfulfilled.containsKey(receiptId);
	}

	public static void getProductData(Set<String> skus)
	{
		Map<String, Product> products = new HashMap<>();
		for (String sku : skus)
		{
			if (catalogue.containsKey(sku))
			{
				products.put(sku, catalogue.get(sku));
			}
		}
		answer(() -> listener.onProductDataResponse(new ProductDataResponse(ProductDataResponse.RequestStatus.SUCCESSFUL, products)));
	}

	public static void purchase(String sku)
	{
		String receiptId = paid.remove(sku);
		if (receiptId == null)
		{
			answer(() -> listener.onPurchaseResponse(new PurchaseResponse(PurchaseResponse.RequestStatus.FAILED, user, null)));
			return;
		}
		Receipt receipt = new Receipt(receiptId);
		unfulfilled.put(receiptId, receipt);
		answer(() -> listener.onPurchaseResponse(new PurchaseResponse(PurchaseResponse.RequestStatus.SUCCESSFUL, user, receipt)));
	}

	public static void getPurchaseUpdates(boolean reset)
	{
		PurchaseUpdatesResponse response = new PurchaseUpdatesResponse(PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL, user,
				new ArrayList<>(unfulfilled.values()));
		answer(() -> listener.onPurchaseUpdatesResponse(response));
	}

	public static void notifyFulfillment(String receiptId, FulfillmentResult result)
	{
		if (result == FulfillmentResult.FULFILLED)
		{
			unfulfilled.remove(receiptId);
		}
	}

	private static void answer(Runnable call)
	{
		new Thread(call).start();
	}
}
