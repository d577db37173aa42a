// Stand-in for the Play Store in-app billing (the store's billing service can't be had here):
// what a query found: owned items and the store's offers.
package com.cv.filemanager.proApp.billing;

import java.util.HashMap;
import java.util.Map;

public class Inventory {
    private final Map<String, Purchase> purchases = new HashMap<>();
    private final Map<String, SkuDetails> skuDetails = new HashMap<>();

    void addPurchase(Purchase purchase) {
        purchases.put(purchase.getSku(), purchase);
    }

    void addSkuDetails(SkuDetails details) {
        skuDetails.put(details.getSku(), details);
    }

    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }

    public SkuDetails getSkuDetails(String sku) {
        return skuDetails.get(sku);
    }
}
