/*
 * Store helpers for the premium screen. One consumes a bought item and shows a short toast with
 * the outcome. The other shows a notice when billing cannot be used and closes the screen once the
 * notice is dismissed.
 */
package com.cv.filemanager.proApp;

import android.content.Context;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.cv.filemanager.R;
import com.cv.filemanager.filemanager.ErrorReporter;
import com.cv.filemanager.proApp.billing.IabHelper;
import com.cv.filemanager.proApp.billing.IabResult;
import com.cv.filemanager.proApp.billing.Purchase;

public final class BillingUtils {

    private BillingUtils() {
    }

    /**
     * Gives an owned item back to the store so that it can be bought again.
     */
    public static void consumePurchase(final Context context, IabHelper helper, Purchase purchase) {
        // Any exception from starting the consume is caught here, so the caller never sees it and
        // no toast appears.
        try {
            // The result arrives later through the listener, so the toast is shown from the
            // callback, using the context captured here.
            helper.consumeAsync(purchase, new IabHelper.OnConsumeFinishedListener() {
                @Override
                public void onConsumeFinished(Purchase purchase, IabResult result) {
                    Toast.makeText(context, result.isSuccess() ? R.string.purchase_consumed
                            : R.string.unknow_error_try_again, Toast.LENGTH_SHORT).show();
                }
            });
        } catch (Exception e) {
            ErrorReporter.getErrorMessage(e);
        }
    }

    /**
     * The store could not take the purchase: say so, and close the screen when it is read.
     */
    public static void handleBillingFailure(final InAppActivity activity) {
        // A missing or finishing activity cannot show a dialog, so nothing is shown.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setMessage(R.string.billing_unavailable)
                .setPositiveButton(R.string.dialog_ok, (dialog, which) -> activity.finish())
                .show();
    }
}
