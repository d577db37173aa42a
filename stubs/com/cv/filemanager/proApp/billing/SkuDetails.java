// Stand-in for the Play Store in-app billing (the store's billing service can't be had here):
// an item offered by the store with its price.
package com.cv.filemanager.proApp.billing;

public class SkuDetails {
    private final String sku;
    private final String price;

    public SkuDetails(String sku, String price) {
        this.sku = sku;
        this.price = price;
    }

    public String getSku() {
        return sku;
    }

    public String getPrice() {
        return price;
    }
}
