package com.android.vending.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for Google Play's in-app billing service (billing is not rebuilt here): a binder of
 * this process that answers for the products its caller added, and answers unpaid: the buy screen
 * ends canceled and nothing is owned, unless the caller's own reportNextPurchasePaid says the next
 * purchase is paid. The answer of the buy screen last started is kept in buyResultCode and
 * buyResultData, for the caller to hand to the buying activity as Google Play would.
 */
public class InAppBillingService extends IInAppBillingService.Stub {

    private static final int RESULT_OK = 0;
    private static final int RESULT_USER_CANCELED = 1;
    private static final int RESULT_BILLING_UNAVAILABLE = 3;
    private static final int RESULT_ITEM_UNAVAILABLE = 4;
    private static final int RESULT_ITEM_ALREADY_OWNED = 7;
    private static final int RESULT_ITEM_NOT_OWNED = 8;

    private final Context context;
    // productId -> product details JSON
    private final Map<String, JSONObject> products = new LinkedHashMap<String, JSONObject>();
    // purchaseToken -> {type, productId, purchase JSON, signature}
    private final Map<String, String[]> owned = new LinkedHashMap<String, String[]>();
    private String nextPaidSignature = null;
    private int purchaseCount = 0;

    /** The buy screen's activity result for the buy intent last handed out, and its data. */
    public int buyResultCode;
    public Intent buyResultData;

    public InAppBillingService(Context context) {
        this.context = context;
    }

    /** Adds a product that getSkuDetails answers for, type "inapp" or "subs". */
    public synchronized void addProduct(String productId, String type, long priceAmountMicros, String currencyCode) {
        try {
            JSONObject details = new JSONObject();
            details.put("productId", productId);
            details.put("type", type);
            // The price reads as amount and code, so 990000 micros in USD gives "0.99 USD", while
            // Google Play formats it with a currency symbol for the user's locale.
            details.put("price", String.format(Locale.US, "%.2f %s", priceAmountMicros / 1000000.0, currencyCode));
            details.put("price_amount_micros", priceAmountMicros);
            details.put("price_currency_code", currencyCode);
            details.put("title", productId);
            details.put("description", productId);
            products.put(productId, details);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** Makes the next buy screen end paid, its purchase signed with this signature and owned. */
    public synchronized void reportNextPurchasePaid(String signature) {
        nextPaidSignature = signature;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return apiVersion >= 3 ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
    }

    @Override
    public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<String>();
        ArrayList<String> skus = skusBundle.getStringArrayList(ITEM_ID_LIST);
        if (skus != null) {
            for (String sku : skus) {
                JSONObject product = products.get(sku);
                if (product != null && type.equals(product.optString("type"))) {
                    details.add(product.toString());
                }
            }
        }
        Bundle answer = new Bundle();
        answer.putInt(RESPONSE_CODE, RESULT_OK);
        answer.putStringArrayList(DETAILS_LIST, details);
        return answer;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle answer = new Bundle();
        JSONObject product = products.get(sku);
        if (product == null || !type.equals(product.optString("type"))) {
            answer.putInt(RESPONSE_CODE, RESULT_ITEM_UNAVAILABLE);
            return answer;
        }
        for (String[] purchase : owned.values()) {
            if (purchase[1].equals(sku)) {
                answer.putInt(RESPONSE_CODE, RESULT_ITEM_ALREADY_OWNED);
                return answer;
            }
        }
        // The buy screen the PendingIntent opens.
        Intent buyScreen = new Intent("com.android.vending.billing.PURCHASE");
        buyScreen.setPackage("com.android.vending");
        buyScreen.putExtra("sku", sku);
        purchaseCount++;
        buyResultData = new Intent();
        if (nextPaidSignature != null) {
            String token = "stand-in-token." + purchaseCount;
            String purchaseJson;
            try {
                JSONObject purchase = new JSONObject();
                purchase.put("orderId", "GPA.stand-in." + purchaseCount);
                purchase.put("packageName", packageName);
                purchase.put("productId", sku);
                purchase.put("purchaseTime", System.currentTimeMillis());
                purchase.put("purchaseState", 0);
                purchase.put("developerPayload", developerPayload);
                purchase.put("purchaseToken", token);
                if ("subs".equals(type)) {
                    purchase.put("autoRenewing", true);
                }
                purchaseJson = purchase.toString();
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            // The signature is whatever the caller passed, while Google Play signs the purchase
            // JSON with the app's licensing key.
            owned.put(token, new String[]{type, sku, purchaseJson, nextPaidSignature});
            buyResultCode = Activity.RESULT_OK;
            buyResultData.putExtra(RESPONSE_CODE, RESULT_OK);
            buyResultData.putExtra(INAPP_PURCHASE_DATA, purchaseJson);
            buyResultData.putExtra(INAPP_DATA_SIGNATURE, nextPaidSignature);
            nextPaidSignature = null;
        } else {
            buyResultCode = Activity.RESULT_CANCELED;
            buyResultData.putExtra(RESPONSE_CODE, RESULT_USER_CANCELED);
        }
        answer.putInt(RESPONSE_CODE, RESULT_OK);
        // The PendingIntent opens no purchase flow here. The outcome is fixed above when the
        // intent is handed out, and it is left in buyResultCode and buyResultData rather than
        // arriving through onActivityResult as with Google Play.
        answer.putParcelable(BUY_INTENT, PendingIntent.getActivity(context, purchaseCount, buyScreen, PendingIntent.FLAG_IMMUTABLE));
        return answer;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> items = new ArrayList<String>();
        ArrayList<String> data = new ArrayList<String>();
        ArrayList<String> signatures = new ArrayList<String>();
        for (String[] purchase : owned.values()) {
            if (purchase[0].equals(type)) {
                items.add(purchase[1]);
                data.add(purchase[2]);
                signatures.add(purchase[3]);
            }
        }
        Bundle answer = new Bundle();
        answer.putInt(RESPONSE_CODE, RESULT_OK);
        answer.putStringArrayList(INAPP_PURCHASE_ITEM_LIST, items);
        answer.putStringArrayList(INAPP_PURCHASE_DATA_LIST, data);
        answer.putStringArrayList(INAPP_DATA_SIGNATURE_LIST, signatures);
        // continuationToken is ignored and no token is given back, so every owned item of the type
        // comes in one answer, while Google Play may split many purchases across pages.
        answer.putString(INAPP_CONTINUATION_TOKEN, null);
        return answer;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        String[] purchase = owned.get(purchaseToken);
        if (purchase != null && "inapp".equals(purchase[0])) {
            owned.remove(purchaseToken);
            return RESULT_OK;
        }
        return RESULT_ITEM_NOT_OWNED;
    }
}
