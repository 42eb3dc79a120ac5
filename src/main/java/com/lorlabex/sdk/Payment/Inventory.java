package com.lorlabex.sdk.Payment;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The purchases Google Play reports as owned, one per product id, as IabHelper's inventory query
 * found them (only purchases whose signature verified).
 */
public class Inventory {

    private final Map<String, Purchase> purchases = new LinkedHashMap<String, Purchase>();

    void addPurchase(Purchase purchase) {
        // Keyed by product id: a second purchase of the same sku replaces the first but keeps its
        // position in the LinkedHashMap.
        purchases.put(purchase.getSku(), purchase);
    }

    public List<Purchase> getAllPurchases() {
        // Returns a copy, so changes to the list do not touch the inventory.
        return new ArrayList<Purchase>(purchases.values());
    }
}
