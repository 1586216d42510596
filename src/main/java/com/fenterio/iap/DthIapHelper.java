/*
 * Routes in-app purchases for one activity through Amazon's purchasing service, Google Play's
 * bound billing service or the MyCard payment SDK, choosing Amazon or Play by the installer
 * package. onCreate must run first, since it stores the activity that every other method reads and
 * either registers the Amazon listener or binds the Play service. All three stores share the
 * static purchasing flag: purchase calls set it, and the matching response or verification path
 * clears it, often from a background thread after the receipt has been checked through
 * DthActivity. Verified Play purchases are consumed, verified Amazon receipts are marked
 * fulfilled, and MyCard trades stay in shared preferences until verified.
 */
package com.fenterio.iap;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserDataResponse;
import com.android.vending.billing.IInAppBillingService;
import com.fenterio.DthActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import tw.com.mycard.paymentsdk.MyCardSDK;
import tw.com.mycard.paymentsdk.baseLib.Config;
import tw.com.mycard.paymentsdk.baseLib.DeviceInformation;

public class DthIapHelper{
    /**
     * Passed to the MyCard SDK when starting payment, so every MyCard trade is run against its
     * sandbox.
     */
    static final boolean MY_CARD_SAND_BOX = true;
    /**
     * Preferences file holding one entry per pending MyCard trade, keyed by facTradSeq with the
     * auth code as value.
     */
    static final String MY_CARD_SHARED_PREFERENCES_NAME = "MY_CARD_SHARED_PREFERENCES";
	/**
	 * Stays null until onServiceConnected fires, and again after a disconnect; Play calls made in
	 * that window throw NullPointerException.
	 */
	private static IInAppBillingService mService = null;
    private static ServiceConnection mServiceConn = null;
    /**
     * Set by onCreate and used for the package name, service binding, preferences and UI-thread
     * work.
     */
    private static Activity activity = null;

    /** is billing is purchasing now. */
    static boolean purchasing = false;
    
    /** is waiting Amazon product data. */
    static boolean amazonWaitingProductData = false;
    /** amazon require product ids. */
    static String[] amazonRequireProductDataProductIds = null;
    /** amazon product price strings. */
    static String[] amazonRequireProductDataPriceString = null;
    
    /** my card sdk. */
    static MyCardSDK myCardSdk = null;
    
    /**
     * Stores the activity before calling isAmazon, which needs it. Amazon callbacks are registered
     * on the application context, while the Play service is bound to the activity itself and
     * unbound in onDestroy.
     */
    public static void onCreate(final Activity activity){
    	DthIapHelper.activity = activity;
    	if(isAmazon()){
    		PurchasingService.registerListener(activity.getApplicationContext(), new PurchasingListener() {
    		    @Override
    		    public void onUserDataResponse(final UserDataResponse response) {

    		    }

    		    @Override
    		    public void onProductDataResponse(final ProductDataResponse response) {
    		        // Prices are written into the caller's array by index, so the array passed to
    		        // queryItems is filled in place; ids missing from the response leave their
    		        // slots unchanged.
    		        switch (response.getRequestStatus()) {
    		        case SUCCESSFUL:
    	            	if(amazonRequireProductDataProductIds != null && amazonRequireProductDataPriceString != null){
    	            		for(int i = 0; i < amazonRequireProductDataProductIds.length; i++){
    	            			Product product = response.getProductData().get(amazonRequireProductDataProductIds[i]);
    	            			if(product != null){
        	            			String price = product.getPrice();
    	            				amazonRequireProductDataPriceString[i] = price;
    	            			}
    	            		}
    	            	}
    		            break;

    		        case FAILED:
        		        Log.v("DthError", "get product data failed");
    		            break;
    		        }
    		        
    		        // Cleared for every status, including ones without a case, so the polling loop
    		        // in queryItems ends even when the request fails.
    		        amazonWaitingProductData = false;
    		    }

    		    /**
    		     * This callback is invoked when purchases are receipted.
    		     * @param response The purchase updates response.
    		     */
    		    @Override
    		    public void onPurchaseUpdatesResponse(final PurchaseUpdatesResponse response) {
    		        switch (response.getRequestStatus()) {
    		        case SUCCESSFUL:
    					// Verification runs on its own thread, and only receipts that DthActivity
    					// accepts are reported as fulfilled.
    					new Thread(new Runnable(){

    						@Override
    						public void run() {
						        // Verify each receipt for this user.
						        for (final Receipt receipt : response.getReceipts()){
						        	String userId = response.getUserData().getUserId();
						            if (DthActivity.verifyAmazonPurchase(receipt.getReceiptId(), userId)) {
						            	// Tell Amazon this receipt has been fulfilled.
						            	PurchasingService.notifyFulfillment(receipt.getReceiptId(), FulfillmentResult.FULFILLED);
						             }
						        }
    						}
    						
    					}).start();
    		            break;

    		        case FAILED:
    		            break;
    		        }
    		    }

    		    @Override
    		    public void onPurchaseResponse(final PurchaseResponse response) {
    		        // On success the flag stays set until the background verification finishes;
    		        // the failed and other statuses clear it at once.
    		        switch (response.getRequestStatus()) {
    		        case SUCCESSFUL:
    		        	// Verify the receipt off the UI thread.
    					new Thread(new Runnable() {
						    @Override
    						public void run() {
						        Log.v("DthError", "Purchase success");
						        final String userId = response.getUserData().getUserId();
					            if (DthActivity.verifyAmazonPurchase(response.getReceipt().getReceiptId(), userId)) {
					            	// Tell Amazon this receipt has been fulfilled.
					            	PurchasingService.notifyFulfillment(response.getReceipt().getReceiptId(), FulfillmentResult.FULFILLED);
					            }

					            // Indicate that there is no more purchasing.
					            purchasing = false;
    						}
					    }).start();
    		            break;

    		        case FAILED:
    		        	Log.v("DthError", "Purchase failed");
    		        	// Indicate that there is no more purchasing.
    		        	purchasing = false;
    		            break;

    		        default:
    		        	// Indicate that there is no more purchasing.
    		        	purchasing = false;
    		            break;    		        
    		        }
				}});
    	}else{
	        // Vending 
	        mServiceConn = new ServiceConnection() {
	           @Override
	           public void onServiceDisconnected(ComponentName name) {
	              mService = null;
	           }

	           @Override
	           public void onServiceConnected(ComponentName name, 
	              IBinder service) {
	              mService = IInAppBillingService.Stub.asInterface(service);
	           }
	        };    
	        Intent serviceIntent = 
	           new Intent("com.android.vending.billing.InAppBillingService.BIND");
	        serviceIntent.setPackage("com.android.vending");
	        // BIND_AUTO_CREATE starts the service if needed; mService is only assigned later in
	        // onServiceConnected, so billing calls made right after onCreate can find it null.
	        activity.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
    	}
     }
    
    public static void onResume(){
     }
    
    /**
     * Unbinds only while a connection is live, and drops the MyCard SDK so the next MyCard
     * purchase builds a new one.
     */
    public static void onDestroy(){
      	if (mService != null) {
         	activity.unbindService(mServiceConn);
        }
      	myCardSdk = null;
    }

    /**
     * Fills outPriceStrings in place, position i holding the price of productIds[i], so it must be
     * at least as long as productIds. On Amazon the call blocks the calling thread until the
     * product data callback arrives; on Play it makes one synchronous getSkuDetails call on the
     * bound service.
     */
    public static void queryItems(String[] productIds, String[] outPriceStrings) {
    Log.v("DthError", "query items detail.");
       	if(isAmazon()){
        	amazonRequireProductDataProductIds = productIds;
        	amazonRequireProductDataPriceString = outPriceStrings;
        	Set<String> productSkus = new HashSet<String>();
        	for(String productId: productIds){
        		productSkus.add(productId);
        	}
        	amazonWaitingProductData = true;
        	PurchasingService.getProductData(productSkus);
        	// Polls every millisecond until onProductDataResponse clears the flag; an interrupt is
        	// only logged and the loop keeps waiting.
        	while(amazonWaitingProductData){
        		try {
					Thread.sleep(1);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
        	}
    	}else{
            ArrayList<String> skuList = new ArrayList<String>() ;
            HashMap<String, Integer> lookup = new HashMap<String, Integer>();
            for(int i = 0; i < productIds.length; i++){
            	skuList.add(productIds[i]);
            	// Maps each id back to its index so each result lands in the right slot whatever
            	// order the details list has; a duplicated id keeps its last index.
            	lookup.put(productIds[i], i);
            }
            Bundle querySkus = new Bundle();
            querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
            try {
            	Bundle skuDetails = mService.getSkuDetails(3, activity.getPackageName(), "inapp", querySkus);
            	int response = skuDetails.getInt("RESPONSE_CODE");
            	// Response code 0 is success in the version 3 billing API; any other code leaves
            	// the output array untouched.
            	if (response == 0) {
            		ArrayList<String> responseList
            			= skuDetails.getStringArrayList("DETAILS_LIST");
   	    			for (String thisResponse : responseList){
    	    			JSONObject object = new JSONObject(thisResponse);
    	    			String sku = object.getString("productId");
    	    			// micros can exceed the int range for high-denomination currencies
    	    			long price = Long.parseLong(object.getString("price_amount_micros"));
    	    			// Integer division first brings the micros down to cents, then the float
    	    			// division gives units: 1990000 micros becomes 199, then 1.99, printed as
    	    			// "1.99USD" for a USD price; digits below a cent are truncated.
    	    			String priceWithCurrency = (String.format("%.02f", price / 10000 / 100.0f)) + object.getString("price_currency_code");
    	    			outPriceStrings[lookup.get(sku)] = priceWithCurrency;
    	    			Log.v("DthError", sku + ": " + priceWithCurrency);
    	    		}
               }
            } catch (NullPointerException e) {
				// A null mService, before the service connects, ends up here, and the prices stay
				// as they were.
				e.printStackTrace();
			} catch (RemoteException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
       }
        Log.v("DthError", "end query items detail.");
    }
    
    /**
     * Ignored while another purchase is in progress. Amazon purchases go straight to the service;
     * Play purchases fetch a buy intent on the UI thread of DthActivity.currentContext and launch
     * it with request code 1001, leaving the flag set for the activity-result path.
     */
    public static void purchaseItem(final String productId) {
    	if(!purchasing){
    		Log.v("DthError", "Start purchase item: " + productId);

    		purchasing = true;

    		if(isAmazon()){
				PurchasingService.purchase(productId);
			}else{
				((Activity) DthActivity.currentContext).runOnUiThread(new Runnable() {
				   public void run() {
			        try {
						// The developer payload is a random non-negative int turned into a string.
						Bundle buyIntentBundle = mService.getBuyIntent(3, activity.getPackageName(),
						        productId, "inapp", String.valueOf((int) (Integer.MAX_VALUE * Math.random())));
			        	int response = buyIntentBundle.getInt("RESPONSE_CODE");
			        	switch (response) {
			        	case 0: {
						    PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
						    activity.startIntentSenderForResult(pendingIntent.getIntentSender(),
	        	            1001, new Intent(), 0, 0, 0);
			        		}
			        		break;
			        	// Code 7 means the item is already owned; processPendingPurchase then
			        	// checks out and consumes owned items so the product can be bought again.
			        	case 7:{
			        		Log.v("DthError", "Already Owned!!");
			        		processPendingPurchase();
			        		purchasing = false;
			        		break;
			        	}
			        	default: {
			        		purchasing = false;
			        		break;
			        	}
			        	}
					} catch (RemoteException e) {
						e.printStackTrace();
						purchasing = false;
					} catch (IntentSender.SendIntentException e) {
						e.printStackTrace();
						purchasing = false;
					}
			    }
			});
			}
		}else{
			Log.v("DthError", "Other purchase is in process.");
		}
    }

  	/**
  	 * Digit pool for the random suffix of genMyCardFacTradSeq.
  	 */
  	private static String DIGITALS = "0123456789";
	/**
	 * Builds a MyCard trade id from "0000", the last character of productId, the current time in
	 * milliseconds and three random digits, so "gem5" at time T gives "00005" + T + e.g. "042".
	 * productId must be non-empty or charAt throws.
	 */
	static public String genMyCardFacTradSeq(String productId){
		// generate facTradSeq; the '0000' prefix marks it as a sandbox purchase.
		return "0000" + productId.charAt(productId.length() - 1) + Long.toString(System.currentTimeMillis()) + DIGITALS.charAt((int)(Math.random() * DIGITALS.length()))
				+ DIGITALS.charAt((int)(Math.random() * DIGITALS.length()))
				+ DIGITALS.charAt((int)(Math.random() * DIGITALS.length()));
	}
    
    /**
     * Sets the flag without checking it first. The auth code is fetched on the calling thread,
     * then the trade id and auth code are saved with a synchronous commit before the pay activity
     * starts, so a payment whose result never arrives can still be checked later by
     * verifyMyCardPurchases.
     */
    static public void purchaseMyCard(String productId){
    	
    	purchasing = true;
    	
    	String facTradSeq = genMyCardFacTradSeq(productId);
    	
    	final String deviceId = new DeviceInformation(activity).getDeviceID();
    	
		// get MyCard auth code for this trade.
		final String authCode = DthActivity.getMyCardAuthCode(deviceId, facTradSeq);
		
		// check authCode is OK.
		if(authCode.isEmpty()){
			purchasing = false;
			Log.v("DthError", "AuthCode is Empty.");
			return;
		}
    	
        // save MyCard product facTradSeq and auth code for verify after success payment.
        SharedPreferences pref = activity.getApplicationContext().getSharedPreferences(MY_CARD_SHARED_PREFERENCES_NAME, 0);
        pref.edit().putString(facTradSeq, authCode).commit();
    	
    	// start the MyCard pay activity on the UI thread.
    	activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The SDK is created on the UI thread on first use and reused until onDestroy
				// clears it.
				if(myCardSdk == null){
					myCardSdk = new MyCardSDK(activity);
				}
				myCardSdk.StartPayActivityForResult(MY_CARD_SAND_BOX, authCode);
			}
		});
    }
    
    
    /**
     * Only returnCode "1" with payResult "3" counts as paid; that starts verification of every
     * saved trade, and the flag is cleared when that thread ends. Any other result drops the saved
     * entry for the returned facTradeSeq and clears the flag; a non-OK activity result or bad JSON
     * only clears the flag, leaving the entry in place.
     */
    public static void onPurchaseResponseMyCard(int resultCode, Intent data){
        //When pay finished, need to get return code to decide payment net error or success.
        if (Activity.RESULT_OK == resultCode) {
            JSONObject js;
            try {
                js = new JSONObject(data.getStringExtra(Config.PaySDK_Result));
                String facTradSeq = js.optString("facTradeSeq");
                Log.v("DthError", "returnCode: " + js.optString("returnCode") + " payResult: " + js.optString("payResult"));
                
                if(js.optString("returnCode").equals("1") && js.optString("payResult").equals("3")){
                	// pay success
                	verifyMyCardPurchases();
                }else{
                	// pay failed
                	purchasing = false;
                	SharedPreferences prefs = activity.getApplicationContext().getSharedPreferences(MY_CARD_SHARED_PREFERENCES_NAME, 0);
                	prefs.edit().remove(facTradSeq).commit();
                }


            } catch (JSONException e) {
            	purchasing = false;
                e.printStackTrace();
            }
        }else{
        	purchasing = false;
        }
    }

    /**
     * Walks every saved trade on a new thread: entries without an auth code are removed, the rest
     * are checked through DthActivity and removed only when accepted, so failed checks are retried
     * on the next call. Removals are gathered in one editor and committed after the loop, then the
     * flag is cleared.
     */
    static void verifyMyCardPurchases(){
		new Thread(new Runnable(){
			@Override
			public void run() {
		        // verify every saved MyCard facTradSeq and auth code.
		        SharedPreferences prefs = activity.getApplicationContext().getSharedPreferences(MY_CARD_SHARED_PREFERENCES_NAME, 0);
		        SharedPreferences.Editor editor = prefs.edit();
		        Log.v("DthError", "Verify MyCard payment.");
		        for (String facTradSeq : prefs.getAll().keySet()) {
		            String authCode = prefs.getString(facTradSeq, null);
		            // Keys written by purchaseMyCard all start with "0000", so they are all
		            // checked as sandbox trades.
		            boolean sandbox =  facTradSeq.startsWith("0000");
		            Log.v("DthError", "facTradSeq: " + facTradSeq + " sandbox: " + sandbox);
		        	if(authCode == null || authCode.isEmpty()) {
		        		// auth code is empty, could remove this record.
		        		editor.remove(facTradSeq);
		        	}else{
			        	// there have authCode to verify, query server check payment success.
			            if(DthActivity.verifyMyCardPurchase(authCode, sandbox)){
			            	// release product.
			                // remove SharedPreferences record.
			                editor.remove(facTradSeq);
			            }
		        	}
		        }
		        Log.v("DthError", "Verify MyCard payment Finish.");
		        editor.commit();
		        purchasing = false;			
			}
		}).start();
    }
    
    public static void purchaseItemPaypal(final String productId, final String description, final String price, final String currency){
    	//TODO Paypal
    }
    
    
    /**
     * The purchase JSON is parsed before verification, so malformed data throws JSONException
     * before any check; a verified purchase is consumed by its purchaseToken, which lets the same
     * product be bought again.
     */
    private static void serverCheckout(String purchaseInfo, String signature) throws JSONException, RemoteException{
		JSONObject jo = new JSONObject(purchaseInfo);
		// verify purchaseInfo and signature.
		if(DthActivity.verifyPurchase(purchaseInfo, signature)){
			Log.v("DthError", "checkout success, consume purchase.");
    		mService.consumePurchase(3, activity.getPackageName(),
    	            jo.getString("purchaseToken"));
		}else{
			Log.v("DthError", "checkout failed.");
		}
    }
    
    /**
     * Activity.RESULT_OK and result code 7 take the same path: the purchase data and signature
     * from the intent are checked and consumed on a background thread, which clears the flag when
     * done. Any other code clears it at once.
     */
    public static void onPurchaseResponse(int resultCode, final Intent data){
        if (resultCode == Activity.RESULT_OK) {
        	new Thread(new Runnable(){
				@Override
				public void run() {
	            	String purchaseInfo = data.getStringExtra("INAPP_PURCHASE_DATA");
	            	String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
	            	
	                try {
	                	serverCheckout(purchaseInfo, signature);
					} catch (JSONException e) {
						e.printStackTrace();
					} catch (RemoteException e) {
						e.printStackTrace();
					}
	                Log.v("DthError", "Purchase response finished.");
	                purchasing = false;
				}	
            }).start();
        }else if (resultCode == 7) {
	        	new Thread(new Runnable(){
					@Override
					public void run() {
		            	String purchaseInfo = data.getStringExtra("INAPP_PURCHASE_DATA");
		            	String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
		            	
		                try {
		                	serverCheckout(purchaseInfo, signature);
						} catch (JSONException e) {
							e.printStackTrace();
						} catch (RemoteException e) {
							e.printStackTrace();
						}
		                Log.v("DthError", "Purchase response finished.");
		                purchasing = false;
					}	
	            }).start();
        }else{
            Log.v("DthError", "Purchase response failed. " + data.getIntExtra("RESPONSE_CODE", 0));
            purchasing = false;
        }

    }
    
    public static void onPurchaseResponsePaypal(int resultCode, final Intent data){
    	//TODO Paypal
    }

    public static boolean isPurchasing(){
    	return purchasing;
    }
    
    /**
     * Re-checks purchases left unfinished. On Amazon it asks for receipt updates since the last
     * request, handled by onPurchaseUpdatesResponse; on Play it pages through owned items on a new
     * thread. MyCard verification starts in both cases, and it also clears the purchasing flag
     * when it finishes.
     */
    public static void processPendingPurchase(){
    	if(isAmazon()){
    		PurchasingService.getPurchaseUpdates(false);
    	}else{
    		new Thread(new Runnable(){
    	    	@Override
    			public void run() {
    		        try {
		            	// Starts null to request the first page; each successful page sets it to
		            	// the next page's token, and the loop ends when none is returned or a
		            	// request fails.
		            	String continueToken = null;
    		        	do{
    		        		Log.v("DthError", "Get purchases.");
			            	Bundle ownedItems = mService.getPurchases(3, activity.getPackageName(), "inapp", continueToken);
	
					    	int response = ownedItems.getInt("RESPONSE_CODE");
			            	if (response == 0) {
			            		Log.v("DthError", "Get purchases success.");
			            	   	ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
						    	ArrayList<String> signatureDataList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
			            	   	continueToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");
						    	
			            	   	Log.v("DthError", "Number of purchases: " + purchaseDataList.size());
			            	   	for(int i = 0; i < purchaseDataList.size(); i++) {
			            	   		String purchaseData = purchaseDataList.get(i);
			            	   	    // Signatures are paired with purchase data by position in the
			            	   	    // two parallel lists.
			            	   	    String signature = signatureDataList.get(i);
			            	   	    try { 
			            	   	    	Log.v("DthError", "checkout purchase " + (i + 1) + " of " + purchaseDataList.size() + ".");
			            	   	        serverCheckout(purchaseData, signature);
			            	   	        Log.v("DthError", "checkout purchase done!.");
			            	   	    } catch (JSONException e) { 
			            	   	    	e.printStackTrace();
			            	   	    } 
			            	   	} 
			            	}else{
			            		Log.v("DthError", "Get purchases failed.");
			            		continueToken = null;
			            	}
		        		} while (continueToken != null);
    		        } catch (RemoteException e) {
    		           e.printStackTrace();
    		        } catch (NullPointerException e) {
	 			      e.printStackTrace();
	 				}
    	    	}}).start();    	
    	}
    	verifyMyCardPurchases();
    }
    
    public static void restoreTransactions(){
    }
    
    /**
     * Treats the app as an Amazon install when its installer package name contains "amazon"; a
     * null installer, such as when none is recorded, selects Play. Needs the activity set by
     * onCreate.
     */
    public static boolean isAmazon(){
    	String installer = activity.getPackageManager().getInstallerPackageName(activity.getPackageName());
    	if(installer != null && installer.contains("amazon")){
    		return true;
    	}else{
    		return false;
    	}

    }
    
}
