// Stand-in for the Play Store in-app billing helper. The store's billing service (and so any
// purchase) can't be had here: setup succeeds, a query finds nothing owned and no offers, and a
// purchase flow ends with "billing unavailable". Only a test may record owned items
// (setOwnedSkusForTests); nothing in the app can.
package com.cv.filemanager.proApp.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class IabHelper {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

    private static final Set<String> ownedSkus = new HashSet<>();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean disposed;

    /**
     * The context and key are ignored; the real helper keeps both and checks each purchase's
     * signature with the key.
     */
    public IabHelper(Context context, String base64PublicKey) {
    }

    /** Tests only: the items the store reports as owned. */
    public static void setOwnedSkusForTests(Collection<String> skus) {
        synchronized (ownedSkus) {
            ownedSkus.clear();
            ownedSkus.addAll(skus);
        }
    }

    public void enableDebugLogging(boolean enable) {
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!disposed) {
                    listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
                }
            }
        });
    }

    /**
     * Never throws IabAsyncInProgressException, unlike the real helper, which rejects a second
     * asynchronous operation while one is pending; querySkuDetails and subsSkus are ignored.
     */
    public void queryInventoryAsync(boolean querySkuDetails, final List<String> itemSkus,
                                    List<String> subsSkus, final QueryInventoryFinishedListener listener)
            throws IabAsyncInProgressException {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (disposed) {
                    return;
                }
                Inventory inventory = new Inventory();
                synchronized (ownedSkus) {
                    if (itemSkus != null) {
                        for (String sku : itemSkus) {
                            if (ownedSkus.contains(sku)) {
                                inventory.addPurchase(new Purchase(sku));
                            }
                        }
                    }
                }
                listener.onQueryInventoryFinished(
                        new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inventory);
            }
        });
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
                                   final OnIabPurchaseFinishedListener listener, String extraData)
            throws IabAsyncInProgressException {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                        "Billing service unavailable on device."), null);
            }
        });
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener)
            throws IabAsyncInProgressException {
        handler.post(new Runnable() {
            @Override
            public void run() {
                boolean owned;
                synchronized (ownedSkus) {
                    owned = purchase != null && ownedSkus.remove(purchase.getSku());
                }
                if (listener != null) {
                    listener.onConsumeFinished(purchase, owned
                            ? new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume.")
                            : new IabResult(BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED, "Item not owned."));
                }
            }
        });
    }

    /**
     * Always false here; the real helper returns true when the request code is that of its own
     * purchase flow.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    /**
     * Only sets the flag; there is no service connection to unbind as the real dispose does.
     */
    public void dispose() throws IabAsyncInProgressException {
        disposed = true;
    }

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }
}
