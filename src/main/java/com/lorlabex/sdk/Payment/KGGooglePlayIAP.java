/*
 * Connects the SDK to Google Play in-app billing through an IabHelper and reports each outcome to
 * a static payment handler as JSON strings. googlePlayIAPInit sets up the helper on a worker
 * thread. getProductsInfo then fetches one-time and subscription product details and fills the
 * skus map. After the success report, checkOngoingPurchases hands owned purchases to the handler
 * again. pay launches a purchase flow only once init has succeeded; completePurchase sends each
 * purchase to payFinish and keeps it listed until consumePurchase finds it by product id.
 * Subscriptions already delivered are recorded in SharedPreferences so a later inventory query
 * skips them.
 */
package com.lorlabex.sdk.Payment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.lorlabex.sdk.IActivityCallback;
import com.lorlabex.sdk.KGLogger;
import com.lorlabex.sdk.KGSDK;
import com.lorlabex.sdk.Utils.ObjectSerializer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class KGGooglePlayIAP implements IActivityCallback {
    
    private static KGGooglePlayIAP instance;
    private static final String LOG_TAG = KGGooglePlayIAP.class.getSimpleName();
    /**
     * Both purchase flows started in pay use this request code.
     */
    private static final int RC_REQUEST = 10001; // arbitrary but must be same for all purchase()
    
    // Product types
    private static final String PRODUCT_TYPE = "inapp";
	/**
	 * Type strings sent to getSkuDetails. The second query of each batch uses this one, and a
	 * detail whose type field equals "subs" makes pay launch the subscription flow.
	 */
	private static final String PRODUCT_TYPE_SUBS ="subs";
    /**
     * Billing API version sent with both getSkuDetails calls.
     */
    private static final int API_VERSION = 3;
    
    // Google Play Public Key
    private String base64EncodedPublicKey = null;
    
    /**
     * Static and replaced by each init call. Callbacks outside googlePlayIAPInit read this field,
     * while the setup-failure reports inside that method use the handler passed to that call.
     */
    private static KGSDK.PaymentHandler paymentHandler = null;

    // Helpers
    private IabHelper iabHelper;
    
    // SKU's Information
	private HashMap<String, SKU> skus = new HashMap<String, SKU>();
	/**
	 * Maps a subscription sku to the raw JSON of its purchase. Only checkOngoingPurchases fills it
	 * and getSubsForProductId reads it, and entries are kept even for subscriptions that do not
	 * auto-renew.
	 */
	private HashMap<String, String> subslist = new HashMap<String, String>();
    
    // Products JSON Information
    private JSONArray skuDetails;
    
    /**
     * Purchases already sent to payFinish and not yet consumed. If the same purchase is delivered
     * twice, for example by two inits that each query inventory, it is listed twice.
     */
    private List<Purchase> currentPurchasedObjectList = new ArrayList<Purchase>();

    // IAP Init Boolean
    private boolean isGooglePlayIAPInit = false;
    
    // is check checkSubsStatus finished
 	private boolean canCheckSubsStatus=false;
 	
    // Returns the singleton instance
    public static KGGooglePlayIAP getInstance() {
        // Created on first call; after that every caller shares this one object and its maps and
        // lists.
        if (instance == null) {
            instance = new KGGooglePlayIAP();
        }
        return instance;
    }
    
    /**
     * Init GooglePlay IAP
     *
     * @param productIds   : The product ids to init
     * @param paymentHandler : The callback handler
     */
    public void googlePlayIAPInit(JSONArray productIds, final KGSDK.PaymentHandler paymentHandler) {
        // productIds must not be null, because calling toString on null throws before anything
        // else runs.
        KGLogger.i(LOG_TAG, "GooglePlay IAP init productIds" + productIds.toString());
        // A repeated init is not refused: it builds a new helper, queries products again and runs
        // the purchase check again.
        if (isGooglePlayIAPInit) {
            KGLogger.i(LOG_TAG, "GooglePlay IAP already init success, will be try again.");
        }
        KGGooglePlayIAP.paymentHandler = paymentHandler;
        
        // Add listener
        KGSDK.getInstance().setActivityCallback(this);
        
        // Init Google Play IAP
        if (KGSDK.getInstance().getConfig() != null) {
            base64EncodedPublicKey = KGSDK.getInstance().getConfig().getGooglePlayIAPBase64Key();
        }
        // Without a config the key keeps whatever an earlier init set. With no usable key, init
        // only logs, and no initFinish is sent, so a caller waiting for that callback gets none.
        if (base64EncodedPublicKey != null && !TextUtils.isEmpty(base64EncodedPublicKey)) {
            final Activity currentActivity = KGSDK.getInstance().getContext();
            // A helper from an earlier init lets go of its billing service first.
            if (iabHelper != null) {
                iabHelper.dispose();
            }
            // The helper is bound to the activity that is current at init. pay later launches its
            // flows from whichever activity is current at that time.
            iabHelper = new IabHelper(currentActivity, base64EncodedPublicKey);
            iabHelper.enableDebugLogging(true);
            // Start Setup
            final Handler handler = new Handler(currentActivity.getMainLooper());
            // Setup starts on its own thread. Both its listener result and any exception thrown by
            // startSetup are posted to the main thread before they are reported.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                            @Override
                            public void onIabSetupFinished(final IabResult result) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Only a successful setup goes on to the product query; a
                                        // failed one reports errorCode 52001 with message variant
                                        // 1.
                                        if (result.isSuccess()) {
                                            getProductsInfo(productIds);
                                        } else {
                                            KGLogger.i(LOG_TAG, "GooglePlay IAP Connect Error 1.");
                                            try {
                                                JSONObject paymentInitResultJObj = new JSONObject();
                                                paymentInitResultJObj.put("errorCode", 52001);
                                                paymentInitResultJObj.put("errorMessage", "GooglePlay IAP Connect Error 1");
                                                paymentHandler.initFinish(paymentInitResultJObj.toString());
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                });
                            }
                        });
                    } catch (Exception e) {
                        // An exception thrown by startSetup itself is reported as variant 2 of the
                        // same 52001 code.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                e.printStackTrace();
                                KGLogger.i(LOG_TAG, "GooglePlay IAP Connect Error 2.");
                                try {
                                    JSONObject paymentInitResultJObj = new JSONObject();
                                    paymentInitResultJObj.put("errorCode", 52001);
                                    paymentInitResultJObj.put("errorMessage", "GooglePlay IAP Connect Error 2");
                                    paymentHandler.initFinish(paymentInitResultJObj.toString());
                                } catch (Exception e2) {
                                    e2.printStackTrace();
                                }
                            }
                        });
                    }
                }
            }).start();
        } else {
            Log.e(LOG_TAG,"GooglePlay IAP: this.base64EncodedPublicKey is null, please your config !");
        }
    }
    
    // Get Products Information
    private void getProductsInfo(final JSONArray productIds) {
        // getContext must return a live Activity here, since its main looper receives the final
        // report.
        final Activity currentActivity = KGSDK.getInstance().getContext();
        final Handler handler = new Handler(currentActivity.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    ArrayList<String> skuList = new ArrayList<String>(); // product IDs are queried in batches of 20
                    final JSONArray skuDetails = new JSONArray();
                    for (int i = 0; i < productIds.length(); i++) {
                        skuList.add(productIds.getString(i));
                        // Worked example: with 45 ids the batch is sent at ids 20 and 40, and the
                        // remaining 5 go out after the loop. With two queries per batch that makes
                        // six service calls.
                        if (skuList.size() == 20) {
                            getSkuDetails(skuDetails, skuList);
                            skuList.clear();
                        }
                    }
                    // Sends the last partial batch. An empty id list skips every query and still
                    // reports success with an empty products array.
                    if (skuList.size() != 0) {
                        getSkuDetails(skuDetails, skuList);
                    }
                    KGLogger.i(LOG_TAG, skuDetails.toString(2));
                    try {
                        // Copies into a fresh array, so a later init replaces the published
                        // product list instead of extending it.
                        KGGooglePlayIAP.this.skuDetails = new JSONArray();
                        for (int i = 0; i < skuDetails.length(); ++i) {
                            KGGooglePlayIAP.this.skuDetails.put(skuDetails.get(i));
                        }
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (KGGooglePlayIAP.this.skuDetails != null) {
                                    try {
                                        JSONObject paymentInitResultJObj = new JSONObject();
                                        paymentInitResultJObj.put("errorCode", 0);
                                        paymentInitResultJObj.put("errorMessage", "payment init success");
                                        // products holds the raw detail objects in query order:
                                        // for each batch, one-time products first, then
                                        // subscriptions.
                                        paymentInitResultJObj.put("products", KGGooglePlayIAP.this.skuDetails);
                                        paymentHandler.initFinish(paymentInitResultJObj.toString());
                                        KGLogger.i(LOG_TAG, "GooglePlay IAP Connect Success " + KGGooglePlayIAP.this.skuDetails.toString());
                                        // The init flag is set only after initFinish returns
                                        // without throwing. If building or sending the report
                                        // throws, a first init leaves pay disabled, although the
                                        // purchase check below still runs.
                                        isGooglePlayIAPInit = true;
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    // Runs after the success report, so the caller sees its
                                    // products before any restored purchase arrives through
                                    // payFinish.
                                    checkOngoingPurchases();
                                } else {
                                    KGLogger.i(LOG_TAG, "GooglePlay IAP Connect Error 5.");
                                    try {
                                        JSONObject paymentInitResultJObj = new JSONObject();
                                        paymentInitResultJObj.put("errorCode", 52001);
                                        paymentInitResultJObj.put("errorMessage", "GooglePlay IAP Connect Error 5");
                                        paymentHandler.initFinish(paymentInitResultJObj.toString());
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        });
                    } catch (Exception e) {
                        // Reached if copying or posting fails. This error report runs on the
                        // worker thread, not the main one.
                        e.printStackTrace();
                        KGLogger.i(LOG_TAG, "GooglePlay IAP Connect Error 6.");
                        try {
                            JSONObject paymentInitResultJObj = new JSONObject();
                            paymentInitResultJObj.put("errorCode", 52001);
                            paymentInitResultJObj.put("errorMessage", "GooglePlay IAP Connect Error 6");
                            paymentHandler.initFinish(paymentInitResultJObj.toString());
                        } catch (Exception e2) {
                            e2.printStackTrace();
                        }
                    }
                } catch (Exception e) {
                    // Errors from reading ids, from getSkuDetails (rethrown after it has reported
                    // variant 7) or from pretty-printing the log end up here. They are only
                    // printed, and no success report follows.
                    e.printStackTrace();
                }
            }
        }).start();
    }
    
    // Get Sku List
    private void getSkuDetails(JSONArray skuDetails, ArrayList<String> skuList) {
        // Bundle
        String packageName = KGSDK.getInstance().getContext().getPackageName();
        // The bundle holds the caller's list itself. This works because both service calls finish
        // before getProductsInfo clears that list for the next batch.
        Bundle productDetailQuery = new Bundle();
        productDetailQuery.putStringArrayList("ITEM_ID_LIST", skuList);
        try {
            // Runs on a background thread because this is a blocking service call. Each batch is
            // queried once as one-time products and once as subscriptions; a failed answer in either
            // reports initFinish with an error, so one init can report both an error and, later,
            // success. A call that throws, or an answer without its details list, reports an error
            // and ends the init, so no success follows.
            Bundle products = iabHelper.mService.getSkuDetails(API_VERSION, packageName, PRODUCT_TYPE, productDetailQuery);
            // Variant 3 here and variant 4 below tell which of the two queries returned a code
            // other than OK.
            if (products.getInt("RESPONSE_CODE") == IabHelper.BILLING_RESPONSE_RESULT_OK) {
                JSONArray detailsArray = new JSONArray(products.get("DETAILS_LIST").toString());
                for (int i = 0; i < detailsArray.length(); i++) {
                    // Each detail entry is added to the reported products even if reading its
                    // price fields below fails. Such an entry is only left out of skus, and pay
                    // then ignores that id.
                    skuDetails.put(detailsArray.get(i));
                    try {
                        String productId = detailsArray.getJSONObject(i).getString("productId");
                        long priceLong = detailsArray.getJSONObject(i).getLong("price_amount_micros");
                        String currencyCode = detailsArray.getJSONObject(i).getString("price_currency_code");
						String type = detailsArray.getJSONObject(i).getString("type");
                        // Micros become major units: a price_amount_micros of 990000 gives 0.99. A
                        // later entry with the same productId overwrites the earlier one, and
                        // entries from earlier inits are never cleared.
                        skus.put(productId, new SKU((double)priceLong / 1000000, currencyCode,type));
                    } catch (Exception e) {
                        Log.e(LOG_TAG, e.toString());
                    }
                }
            } else {
                KGLogger.i(LOG_TAG, "GooglePlay IAP Connect Error 3.");
                try {
                    JSONObject paymentInitResultJObj = new JSONObject();
                    paymentInitResultJObj.put("errorCode", 52001);
                    paymentInitResultJObj.put("errorMessage", "GooglePlay IAP Connect Error 3");
                    paymentHandler.initFinish(paymentInitResultJObj.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Subscription query for the same batch, reusing the same bundle.
            products = iabHelper.mService.getSkuDetails(API_VERSION, packageName, PRODUCT_TYPE_SUBS, productDetailQuery);
            if (products.getInt("RESPONSE_CODE") == IabHelper.BILLING_RESPONSE_RESULT_OK) {
                JSONArray detailsArray = new JSONArray(products.get("DETAILS_LIST").toString());
                for (int i = 0; i < detailsArray.length(); i++) {
                    skuDetails.put(detailsArray.get(i));
                    try {
                        String productId = detailsArray.getJSONObject(i).getString("productId");
                        long priceLong = detailsArray.getJSONObject(i).getLong("price_amount_micros");
                        String currencyCode = detailsArray.getJSONObject(i).getString("price_currency_code");
						String type = detailsArray.getJSONObject(i).getString("type");
                        skus.put(productId, new SKU((double)priceLong / 1000000, currencyCode,type));
                    } catch (Exception e) {
                        Log.e(LOG_TAG, e.toString());
                    }
                }
            } else {
                KGLogger.i(LOG_TAG, "GooglePlay IAP Connect Error 4.");
                try {
                    JSONObject paymentInitResultJObj = new JSONObject();
                    paymentInitResultJObj.put("errorCode", 52001);
                    paymentInitResultJObj.put("errorMessage", "GooglePlay IAP Connect Error 4");
                    paymentHandler.initFinish(paymentInitResultJObj.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            KGLogger.i(LOG_TAG, "GooglePlay IAP Connect Error 7.");
            try {
                JSONObject paymentInitResultJObj = new JSONObject();
                paymentInitResultJObj.put("errorCode", 52001);
                paymentInitResultJObj.put("errorMessage", "GooglePlay IAP Connect Error 7");
                paymentHandler.initFinish(paymentInitResultJObj.toString());
            } catch (Exception e2) {
                e2.printStackTrace();
            }
            // The rethrow skips any remaining batches in getProductsInfo along with its success
            // report.
            throw new IllegalStateException(e);
        }
    }
    
    // Check ongoing purchases on GooglePlay
    private void checkOngoingPurchases() {
        KGLogger.i(LOG_TAG, "GooglePlay IAP: checkOngoingPurchases");
        try {
            // flagEndAsync is called before each async helper call in this class (inventory query,
            // purchase and consume), so each one starts from a cleared async state.
            iabHelper.flagEndAsync();
            iabHelper.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener() {
                @Override
                public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                    // A failed query is only logged; no callback tells the handler about it.
                    if (result.isSuccess()) {
                        List<Purchase> unfinishedPurchaseList = inventory.getAllPurchases();
                        if (unfinishedPurchaseList.size() > 0) {
                            KGLogger.i(LOG_TAG, "Unfinished purchase found, try to consume");
                            for(Purchase purchase : unfinishedPurchaseList){
                            	String originalJson=purchase.getOriginalJson();
                            	KGLogger.i(LOG_TAG, "autoRenewing:" + originalJson);
                            	// The raw JSON of each subscription is stored before filtering, so
                            	// getSubsForProductId can still answer false for one that does not
                            	// renew.
                            	if(purchase.getItemType().equals("subs") && originalJson != null){
                            	    subslist.put(purchase.getSku(), originalJson);
                            		// Plain text match: the skip needs the exact token
                            		// "autoRenewing":false with no spaces. A skipped subscription
                            		// is neither delivered nor recorded in preferences.
                            		if(originalJson.contains("\"autoRenewing\":false")){
                            			KGLogger.i(LOG_TAG, "autoRenewing:false");
                            			continue;
                            			}
                            	}
								if(purchase.getItemType().equals("subs")){//订阅
									// isInPurchaseListSP also records the purchase as handled. A
									// subscription is therefore delivered once per order id and
									// purchase time, and later queries for the same order skip it.
									if(isInPurchaseListSP(purchase) == true)
										continue;
								}
                            	// Reached for every one-time purchase and for renewing
                            	// subscriptions not yet recorded. Each call sends payFinish again.
                            	completePurchase(purchase);
                            }
                            // Set only on this branch, so a successful query that finds nothing,
                            // or a failed query, leaves the flag as it was.
                            canCheckSubsStatus=true;
                        } else {
                            KGLogger.i(LOG_TAG,"GooglePlay IAP: no unfinished purchase found");
                        }
                    } else {
                        KGLogger.i(LOG_TAG, "GooglePlay IAP: checkOngoingPurchases failed message = " + result.getMessage());
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            KGLogger.i(LOG_TAG, "GooglePlay IAP: checkOngoingPurchases exception");
        }
    }
    
    // Pay
    public void pay(String productId, String developerPayload) {
        // Before a successful init, and after onDestroy resets the flag, pay returns with only a
        // log line, and the handler gets no payFinish.
        if (!isGooglePlayIAPInit) {
            KGLogger.i(LOG_TAG, "GooglePlay IAP: isGooglePlayIAPInit = false");
            return;
        }
        final Activity currentActivity = KGSDK.getInstance().getContext();
        try {
            // Success goes through completePurchase. Each failure sends payFinish with an
            // errorCode from 52002 to 52005 and no purchase data.
            final IabHelper.OnIabPurchaseFinishedListener onPurchaseListener = new IabHelper.OnIabPurchaseFinishedListener() {
                @Override
                public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
                    KGLogger.i(LOG_TAG, "GooglePlay IAP: pay onIabPurchaseFinished");
                    if (result.isSuccess()) {
                        completePurchase(purchase);
                    } else {
                        JSONObject payResultJObj = new JSONObject();
                        switch (result.getResponse()) {
                            // IabHelper's cancel and the billing service's both reach the handler as a user cancel.
                            case IabHelper.IABHELPER_USER_CANCELLED:
                            case IabHelper.BILLING_RESPONSE_RESULT_USER_CANCELED:
                                KGLogger.i(LOG_TAG, "GooglePlay IAP Pay Error 1: BILLING_RESPONSE_RESULT_USER_CANCELED");
                                try {
                                    payResultJObj.put("errorCode", 52002);
                                    payResultJObj.put("errorMessage", "USER_CANCELED");
                                    paymentHandler.payFinish(payResultJObj.toString());
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                break;
                            case IabHelper.BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE:
                                KGLogger.i(LOG_TAG, "GooglePlay IAP Pay Error 2: BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE");
                                try {
                                    payResultJObj.put("errorCode", 52003);
                                    payResultJObj.put("errorMessage", "ITEM_UNAVAILABLE");
                                    paymentHandler.payFinish(payResultJObj.toString());
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                break;
                            case IabHelper.BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED:
                                KGLogger.i(LOG_TAG, "GooglePlay IAP Pay Error 3: BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED");
                                try {
                                    payResultJObj.put("errorCode", 52004);
                                    payResultJObj.put("errorMessage", "ALREADY_OWNED");
                                    paymentHandler.payFinish(payResultJObj.toString());
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                break;
                            // Any other response code, whether from the billing service or from
                            // the helper, maps to 52005.
                            default:
                                KGLogger.i(LOG_TAG, "GooglePlay IAP Pay Error 4: Unknown");
                                try {
                                    payResultJObj.put("errorCode", 52005);
                                    payResultJObj.put("errorMessage", "UNKNOWN");
                                    paymentHandler.payFinish(payResultJObj.toString());
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                        }
                    }
                }
            };
            iabHelper.flagEndAsync();
            // Only ids found in skus by a product query can be bought; an unknown id starts
            // nothing and sends no callback. The detail's type string picks the subscription flow
            // or the one-time flow.
            SKU sku=skus.get(productId);
            if(sku !=null){
				if(sku.type.equals("subs"))
            		iabHelper.launchSubscriptionPurchaseFlow(currentActivity, productId, RC_REQUEST, onPurchaseListener, developerPayload);
				else
            		iabHelper.launchPurchaseFlow(currentActivity, productId, RC_REQUEST, onPurchaseListener, developerPayload);
            	}
        } catch (Exception e) {
            // Exceptions while launching are only logged; the handler is not told about them.
            e.printStackTrace();
            KGLogger.i(LOG_TAG, "GooglePlay IAP: pay exception");
        }
    }
    
    /**
     * The purchase is listed before the handler is notified, so a handler that calls
     * consumePurchase from inside payFinish already finds it.
     */
    private void completePurchase(Purchase purchase) {
        KGLogger.i(LOG_TAG, "GooglePlay IAP: completePurchase purchase = " + purchase.toJSON());
        currentPurchasedObjectList.add(purchase);
        KGLogger.i(LOG_TAG, "GooglePlay IAP: completePurchase currentPurchasedObjectList = " + currentPurchasedObjectList.toString());
        paymentHandler.payFinish(purchase.toJSON().toString());
    }
    
    /**
     * Matches by productId alone and takes the first listed purchase with that sku. A purchaseJson
     * without productId throws a JSONException, which is caught and logged below.
     */
    public void consumePurchase(JSONObject purchaseJson) {
        try {
            for (final Purchase billingObject : currentPurchasedObjectList) {
                if (purchaseJson.getString("productId").equals(billingObject.getSku())) {
                    iabHelper.flagEndAsync();
                    iabHelper.consumeAsync(billingObject, new IabHelper.OnConsumeFinishedListener() {
                        @Override
                        public void onConsumeFinished(Purchase purchase, IabResult result) {
                            if (result.isSuccess()) {
                                String productId = purchase.getSku();
                                String developerPayload = purchase.getDeveloperPayload();
                                KGLogger.i(LOG_TAG, "GooglePlay IAP ConsumePurchase Success " + "productId = " + productId + " developerPayload = " + developerPayload);
                                if (paymentHandler != null) {
                                    // On success the handler receives the consumed purchase's JSON
                                    // through consumePuchaseFinish.
                                    paymentHandler.consumePuchaseFinish(purchase.toJSON().toString());
                                }
                            } else {
                                KGLogger.i(LOG_TAG, "GooglePlay IAP ConsumePurchase Error 1: " + "result = " + result.toString());
                            }
                        }
                    });
                    // The entry is removed as soon as the consume starts, before its result is
                    // known. A failed consume is only logged, and by then the purchase is no
                    // longer listed.
                    currentPurchasedObjectList.remove(billingObject);
                    KGLogger.i(LOG_TAG, "GooglePlay IAP: consumePurchase currentPurchasedObjectList = " + currentPurchasedObjectList.toString());
                    // Breaking right after the removal keeps the for-each loop from advancing over
                    // the changed list, which would throw ConcurrentModificationException.
                    break;
                }
                KGLogger.i(LOG_TAG, "GooglePlay IAP: not found purchase");
            }
        } catch (Exception e) {
            e.printStackTrace();
            KGLogger.i(LOG_TAG, "GooglePlay IAP ConsumePurchase Error 2: " + "exception = " + e.toString());
        }
    }
    
    @Override
    public void onCreate() {}
    
    @Override
    public void onStart() {}
    
    @Override
    public void onResume() {}
    
    @Override
    public void onPause() {}
    
    @Override
    public void onNewIntent(Intent intent) {}
    
    /**
     * Passes every activity result to the helper, which is how a launched purchase flow reaches
     * its listener in pay. Before init or after onDestroy the helper is null and the result is
     * dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (iabHelper != null) {
            iabHelper.handleActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onStop() {}
    
    /**
     * dispose may throw IllegalArgumentException. The finally block still clears the init flag and
     * the helper, so pay stops working and a new init builds a fresh helper.
     */
    @Override
    public void onDestroy() {
        if (iabHelper != null) {
            try {
                iabHelper.dispose();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } finally {
                isGooglePlayIAPInit = false;
                iabHelper = null;
            }
        }
    }
    
    @Override
    public void onRestart() {}
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {}
    
    @Override
    public void onBackPressed() {}
    
    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) {}

    /**
     * Per-product price in major currency units, its currency code and the detail's type string,
     * which pay reads to pick the flow.
     */
    private class SKU {
        double amount;
		String type ;
        String currencyCode;
        SKU(double amount, String currencyCode,String type) {
            this.amount = amount;
            this.currencyCode = currencyCode;
			this.type = type ;
        }
    }

    // Serializer

    private static final String KEY_GOOGLE_SUBS_LIST="com.lorlabex.google.iap.subscription.list";
    /**
     * True once checkOngoingPurchases has found at least one owned purchase. No code shown sets it
     * back to false, onDestroy included.
     */
    public boolean CanCheckSubsStatus(){
    	return canCheckSubsStatus;
    }

    /**
     * Answers from the JSON kept by inventory checks. It returns the stored autoRenewing value,
     * and false for an empty id, an id with no stored subscription, any call before a check has
     * run, or a missing or unparsable autoRenewing field.
     */
    public boolean getSubsForProductId(String productId){
		if(TextUtils.isEmpty(productId))
			return false ;

		if(subslist !=null &&subslist.size()>0){
			Log.e(LOG_TAG,"subslist:"+subslist.toString());
			try{
				String subsjson = subslist.get(productId);
				if(TextUtils.isEmpty(subsjson))
					return false ;
				JSONObject jsonObject = new JSONObject(subsjson);
				if(jsonObject !=null)
					return jsonObject.getBoolean("autoRenewing");
			} catch (Exception e) {
				Log.e(LOG_TAG,"getSubsForProductId jsonexception");
				e.printStackTrace();
			}
		}

		return false ;
	}

	/**
	 * Returns a copy of the stored subscription list. It returns null when nothing is stored or
	 * deserialization throws IOException, and the cast does not check the element type.
	 */
	private ArrayList<SubPurchase> getCachePurchaseFromSP(){
		String subsJson = getSubscriptionLocalSave(KEY_GOOGLE_SUBS_LIST);
		Log.e(LOG_TAG,"subsJson:"+subsJson);
		if(subsJson != null){
			ArrayList<SubPurchase> sublist = new ArrayList<>();
			try {
				sublist.addAll((ArrayList<SubPurchase>)ObjectSerializer.deserialize(subsJson));
				return sublist;
			} catch (IOException e) {
				e.printStackTrace();
			}

		}
		return null ;
	}

	/**
	 * Serializes the whole list and overwrites the single preferences entry. Any failure is only
	 * printed, so the list saved earlier stays.
	 */
	private void savePurchaseTosp(ArrayList<SubPurchase> subLists){
		try {
			saveSubscriptionToLocal(KEY_GOOGLE_SUBS_LIST,ObjectSerializer.serialize(subLists));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Private preferences file that holds the serialized subscription list under
	 * KEY_GOOGLE_SUBS_LIST.
	 */
	private static final String PREF_NAME = "com.lorlabex.sdk.google.iap";
	/**
	 * Returns null when the key is absent, or when it holds a non-string value, which raises a
	 * ClassCastException that is caught.
	 */
	public static String getSubscriptionLocalSave(String key){
		String subsJson = null ;
		SharedPreferences sp = KGSDK.getInstance().getContext().getSharedPreferences(PREF_NAME,Context.MODE_PRIVATE);
		try {
			subsJson = sp.getString(key, null);
		} catch (ClassCastException e) {
			e.printStackTrace();
		}
		return subsJson ;
	}

	/**
	 * commit writes synchronously and blocks the calling thread until the write is done; its
	 * boolean result is ignored.
	 */
	public static void saveSubscriptionToLocal(String key, String subsJson){
		SharedPreferences sp = KGSDK.getInstance().getContext().getSharedPreferences(PREF_NAME,Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString(key, subsJson);
		editor.commit();
	}

	//如果返回true则处理过了该订阅。
	private boolean isInPurchaseListSP(Purchase purchase){
		// Returns true only when a stored entry for the same sku has the same order id and
		// purchase time. Otherwise it records the purchase, replacing any entry for that sku, and
		// returns false. Example: with p stored as order A at time 100, an incoming p with A at
		// 100 returns true, p with B at 200 replaces it and returns false, and an incoming q is
		// appended.
		ArrayList<SubPurchase> sublist = getCachePurchaseFromSP();

		if(sublist == null || sublist.size()<=0){

			sublist = new ArrayList<>();
			SubPurchase subPurchase = new SubPurchase();
			subPurchase.setOrderId(purchase.getOrderId());
			subPurchase.setProductId(purchase.getSku());
			subPurchase.setPurchaseDate(purchase.getPurchaseTime());
			sublist.add(subPurchase);
			savePurchaseTosp(sublist);

			return false;
		}
		else{
			for(SubPurchase spc : sublist){
				// Identity is the string joining order id and purchase time, so order A at time
				// 100 becomes "A100".
				String storedId = spc.getOrderId()+spc.getPurchaseDate();
				String incomingId = purchase.getOrderId()+purchase.getPurchaseTime();
				if(spc.getProductId().equals(purchase.getSku())){
					if(storedId.equals(incomingId))
						return true;

					// The removal inside the for-each is followed at once by a return, so the loop
					// never advances over the changed list.
					sublist.remove(spc);
					SubPurchase subPurchase = new SubPurchase();
					subPurchase.setOrderId(purchase.getOrderId());
					subPurchase.setProductId(purchase.getSku());
					subPurchase.setPurchaseDate(purchase.getPurchaseTime());
					sublist.add(subPurchase);
					savePurchaseTosp(sublist);

					return false ;
				}
			}
		}
		// Reached when no stored entry has this sku; the new purchase is appended to the existing
		// list.
		SubPurchase subPurchase = new SubPurchase();
		subPurchase.setOrderId(purchase.getOrderId());
		subPurchase.setProductId(purchase.getSku());
		subPurchase.setPurchaseDate(purchase.getPurchaseTime());
		sublist.add(subPurchase);
		savePurchaseTosp(sublist);
		//如果不在订阅列表中 添加进去
		return false ;
	}

	/**
	 * Drops every stored entry for the purchase's sku and saves even if nothing matched. The
	 * iterator makes removal during the walk allowed, and with nothing stored it does nothing.
	 */
	private void RemoveSubs(Purchase purchase){
		ArrayList<SubPurchase> sublist = getCachePurchaseFromSP();
		if(sublist != null && sublist.size()>0){
			Iterator<SubPurchase> iterator = sublist.iterator();
			while(iterator.hasNext()){
				SubPurchase spc = iterator.next();
				if(spc.getProductId().equals(purchase.getSku())){
					iterator.remove();
				}
			}
			savePurchaseTosp(sublist);
		}
	}
}
