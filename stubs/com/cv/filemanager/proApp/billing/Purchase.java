// Stand-in for the Play Store in-app billing (the store's billing service can't be had here):
// one owned item.
package com.cv.filemanager.proApp.billing;

public class Purchase {
    private final String sku;

    public Purchase(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }
}
