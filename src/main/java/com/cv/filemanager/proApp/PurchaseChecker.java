/*
 * Checks once, with no UI, whether the pro or vip product is owned, and records the answer.
 * connect must be called first: it builds a helper with a public key assembled from three parts
 * and, once setup succeeds, queries the inventory for both product ids. The listener sets
 * IS_DONATED and clears the cached state for each owned product. It then subscribes to the "pro"
 * or "free" messaging topic according to SFMApp.isPremium, and disposes of the helper. If setup or
 * the query fails, the helper is not disposed and no topic is subscribed.
 */
package com.cv.filemanager.proApp;

import android.content.Context;

import com.cv.filemanager.filemanager.ErrorReporter;
import com.cv.filemanager.proApp.billing.IabHelper;
import com.cv.filemanager.proApp.billing.IabResult;
import com.cv.filemanager.proApp.billing.Inventory;
import com.cv.filemanager.proApp.billing.Purchase;
import com.cv.filemanager.utils.SFMApp;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.ArrayList;
import java.util.List;

public class PurchaseChecker {
    public Context context;
    /**
     * Null until connect runs, and again after the query listener disposes of it.
     */
    private IabHelper billingHelper;


    public PurchaseChecker(Context context) {
        this.context = context;
    }

    public void connect() {
        // The parts are joined in the order prefix, middle, suffix; the whole string must match
        // the key exactly, so the order matters.
        String BASE_64_ENCODED_PUBLIC_KEY = "YOUR_PUBLIC_KEY_PREFIX" + getKeyMiddlePart() + "YOUR_PUBLIC_KEY_SUFFIX";

        // Create the helper, passing it our context and the public key to verify signatures with

        billingHelper = new IabHelper(context, BASE_64_ENCODED_PUBLIC_KEY);
        billingHelper.enableDebugLogging(false);

        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
        billingHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {

                // Hooray, IAB is fully set up!
                if (result.isSuccess() == true) {
                    // The helper can be cleared before setup reports back.
                    if (billingHelper == null) {
                        return;
                    }

                    // create list to sort available one time inapp products
                    List<String> additionalSkuList = new ArrayList<String>();
                    // Both product ids go into one query, so a single inventory result covers
                    // either purchase.
                    additionalSkuList.add("com.cv.filemanager_vip");
                    additionalSkuList.add("com.cv.filemanager_pro");
                    try {
                        billingHelper.queryInventoryAsync(true,
                                additionalSkuList, null, inventoryListener);
                    } catch (IabHelper.IabAsyncInProgressException e) {
                        // A busy helper is only logged; no query runs and the helper is left
                        // undisposed.
                        e.printStackTrace();
                    }
                }
            }
        });

    }

    private String getKeyMiddlePart() {
        return "YOUR_PUBLIC_KEY_MIDDLE";
    }

    private IabHelper.QueryInventoryFinishedListener inventoryListener =
            new IabHelper.QueryInventoryFinishedListener() {
                @Override
                public void onQueryInventoryFinished(IabResult result,
                                                     Inventory inventory) {
                    // A missing or failed result returns early, before the topic subscription and
                    // the dispose.
                    if (result == null) {
                        return;
                    }
                    if (result.isFailure() == true) {
                        return;
                    }

                    // check in-app purchase
                    Purchase purchasePro = inventory.getPurchase("com.cv.filemanager_pro");
                    // check preference
                    if (purchasePro != null) {
                        SFMApp.getInstance().getPreferences()
                                .putBoolean("IS_DONATED", true);

                        SFMApp.cachedDonationState = null;
                    }

                    Purchase purchaseVip = inventory.getPurchase("com.cv.filemanager_vip");
                    // check preference
                    if (purchaseVip != null) {
                        SFMApp.getInstance().getPreferences()
                                .putBoolean("IS_DONATED", true);

                        SFMApp.cachedDonationState = null;
                    }
                    try {
                        // The topic choice comes after the ownership updates above, so it goes by
                        // what SFMApp.isPremium reports once they are done.
                        if (SFMApp.isPremium()) {
                            FirebaseMessaging.getInstance().subscribeToTopic("pro");
                        } else {
                            FirebaseMessaging.getInstance().subscribeToTopic("free");
                        }
                    }catch (Exception e2) {
                        // A messaging failure is reported but does not stop the dispose below.
                        ErrorReporter.getErrorMessage(e2);
                    }

                    // The checker queries only once, so the helper is released here; another check
                    // needs another connect call.
                    if (billingHelper != null) {
                        try {
                            billingHelper.dispose();
                        } catch (IabHelper.IabAsyncInProgressException e) {
                            e.printStackTrace();
                        }
                        billingHelper = null;
                    }
                }
            };
}
