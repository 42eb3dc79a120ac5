/*
 * Parses the purchase JSON once in the constructor into final fields, keeping the raw JSON and its
 * signature unchanged. toJSON then builds a reply object from those fields. Missing keys become
 * defaults through opt*: an empty string for the text fields and 0 for purchaseTime and
 * purchaseState, so JSON without productId gives an sku of "". Only text that is not a JSON object
 * throws JSONException.
 */
package com.lorlabex.sdk.Payment;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A Google Play purchase: the purchase JSON that the billing service returned, its signature and
 * its product type ("inapp" or "subs").
 */
public class Purchase {

    /**
     * This is the product type given by the caller, not a value read from the JSON.
     */
    private final String itemType;
    private final String originalJson;
    private final String signature;
    private final String orderId;
    private final String packageName;
    private final String sku;
    private final long purchaseTime;
    private final int purchaseState;
    private final String developerPayload;
    private final String token;

    public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
        this.itemType = itemType;
        this.originalJson = jsonPurchaseInfo;
        this.signature = signature;
        JSONObject json = new JSONObject(jsonPurchaseInfo);
        this.orderId = json.optString("orderId");
        this.packageName = json.optString("packageName");
        // sku is read from "productId". Inventory keys purchases by it, so two purchases with the
        // same productId keep only the later one.
        this.sku = json.optString("productId");
        this.purchaseTime = json.optLong("purchaseTime");
        this.purchaseState = json.optInt("purchaseState");
        this.developerPayload = json.optString("developerPayload");
        // An empty token, from a missing purchaseToken, makes IabHelper's consume return -1007.
        this.token = json.optString("purchaseToken");
    }

    public String getItemType() {
        return itemType;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getSku() {
        return sku;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    public String getToken() {
        return token;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    /**
     * The purchase as the game receives it: errorCode 0, the product and order, and the original
     * JSON with its signature for the game's server to check again.
     */
    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        // The catch only prints the stack trace, and the object is returned with whatever keys
        // were put before the failure.
        try {
            json.put("errorCode", 0);
            json.put("errorMessage", "success");
            json.put("productId", sku);
            json.put("itemType", itemType);
            json.put("orderId", orderId);
            json.put("packageName", packageName);
            json.put("purchaseTime", purchaseTime);
            json.put("purchaseState", purchaseState);
            json.put("developerPayload", developerPayload);
            json.put("purchaseToken", token);
            // The untouched JSON and signature are included so that a receiver can verify them
            // again.
            json.put("originalJson", originalJson);
            json.put("signature", signature);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    @Override
    public String toString() {
        // IabHelper's consume error message concatenates this text, so it carries the full raw
        // purchase JSON.
        return "Purchase(type:" + itemType + "): " + originalJson;
    }
}
