/*
 * Shows the vip feature list with one buy button for the vip product, and runs the purchase
 * through an IabHelper that the fragment owns. onCreateView builds the helper with the host's
 * public key; a successful setup runs queryInventory, whose listener shows the price or the owned
 * label and records ownership. A click launches the purchase with requestCode 10002; the host's
 * result goes through onActivityResult to the helper, which calls purchaseListener. A successful
 * purchase records ownership, posts a PurchaseEvent and queries the inventory again. onDestroy
 * disposes of the helper and nulls it, so late callbacks return early.
 */
package com.cv.filemanager.proApp;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.crashlytics.android.Crashlytics;
import com.cv.filemanager.R;
import com.cv.filemanager.filemanager.ErrorReporter;
import com.cv.filemanager.filemanager.PurchaseEvent;
import com.cv.filemanager.filemanager.ResourceUtils;
import com.cv.filemanager.proApp.billing.IabHelper;
import com.cv.filemanager.proApp.billing.IabResult;
import com.cv.filemanager.proApp.billing.Inventory;
import com.cv.filemanager.proApp.billing.Purchase;
import com.cv.filemanager.proApp.billing.SkuDetails;
import com.cv.filemanager.utils.FileManagerUtils;
import com.cv.filemanager.utils.SFMApp;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.List;

public class VipPurchaseFragment extends Fragment implements View.OnClickListener {
    /**
     * Its text shows the price, or the owned label once a vip purchase is known.
     */
    Button vipButton;

    public InAppActivity activity;
    /**
     * Created in onCreateView and nulled in onDestroy; every callback checks it or the host before
     * acting.
     */
    public IabHelper billingHelper;
    /**
     * The vip purchase from the last inventory query, or null if none was found; an already-owned
     * failure hands it to BillingUtils.consumePurchase.
     */
    Purchase purchase;
    /**
     * Both purchase fragments read this preference key. When it is true, an already-owned failure
     * consumes the stored purchase instead of showing the in-progress message.
     */
    public static String CONSUME_PREFERENCE_KEY = "CONSUME_PREFERENCE";


    /**
     * Passed to launchPurchaseFlow; it differs from the 10001 the pro fragment uses.
     */
    private int requestCode = 10002;

    private void showError(String errStep) {
        // The dialog has no title, and therefore no icon.
        showDialog(null, errStep);
    }

    public InAppActivity getHostActivity() {
        // Returns null once the fragment is detached.
        return (InAppActivity) getActivity();
    }

    // Listener that's called when we finish querying the items and
    // subscriptions we own
    private IabHelper.QueryInventoryFinishedListener inventoryListener = new IabHelper.QueryInventoryFinishedListener() {

        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventoryResult) {

            // The query can finish after the fragment has left its activity, and then there is no
            // host for the dialog or the button.
            if (getHostActivity() == null) {
                return;
            }

            if (result == null) {
                return;
            }
            if (result.isFailure() == true) {
                // A failed query shows an untitled dialog and leaves the button text unchanged.
                showError(ResourceUtils.getString(R.string.failed_connect_with_google));
                return;
            }
            // show price
            SkuDetails skuDetails_Donate = inventoryResult
                    .getSkuDetails("com.cv.filemanager_vip");
            // The price is set first; if the vip product is owned, the owned label below
            // overwrites it.
            if (skuDetails_Donate != null) {
                vipButton.setText(skuDetails_Donate.getPrice());
            }

            // check consume or not
            purchase = inventoryResult
                    .getPurchase("com.cv.filemanager_vip");
            if (purchase != null) {
                vipButton.setText(R.string.donated);
                vipButton.setClickable(true);

                // set preference for check purchase history
                SFMApp.getInstance().getPreferences()
                        .putBoolean("IS_DONATED", true);

                // Cleared right after the preference is written, as everywhere IS_DONATED is set.
                SFMApp.cachedDonationState = null;

                return;
            }

        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results that arrive after onDestroy are dropped.
        if (billingHelper == null) {
            return;
        }
        // The helper handles its own purchase result; any result it does not handle goes to the
        // superclass.
        if (!billingHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onClick(View v) {

        if (v.getId() == R.id.btn_donate) {

            // Disabled for 500 ms around the launch to absorb repeated taps; the delayed re-enable
            // runs even if the launch threw.
            vipButton.setEnabled(false);

            try {
                // The outcome arrives in purchaseListener after the host passes the activity
                // result to onActivityResult.
                billingHelper
                        .launchPurchaseFlow(
                                getActivity(),
                                "com.cv.filemanager_vip",
                                requestCode,
                                purchaseListener, "");

            } catch (IabHelper.IabAsyncInProgressException e) {
                // Thrown when a billing call is made while another is still running; only a toast
                // is shown.
                Toast.makeText(activity,
                        R.string.another_async_operation_is_in_progress, Toast.LENGTH_SHORT).show();
            }catch(Exception ex){
                // Other launch failures, such as a helper whose setup failed, are logged through
                // handleError.
                handleError(ex);
            }


            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    vipButton.setEnabled(true);
                }
            }, 500);


        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.donate_vip_fragment, container,
                false);

        final ListView featureListView = (ListView) view.findViewById(R.id.feature_list_view);
        featureListView.setAdapter(new FeatureListAdapter(getContext(), FeatureItems.getVipFeatures()));

        // The cast needs an InAppActivity host, which also supplies the public key below.
        activity = (InAppActivity) getActivity();
        vipButton = (Button) view.findViewById(R.id.btn_donate);

        vipButton.setOnClickListener(this);

        // Setup easy "is item purchased" checker
        billingHelper = new IabHelper(getActivity(), activity.publicKey);
        billingHelper.enableDebugLogging(false);

        // Setup is asynchronous; the inventory query can only start after it reports success.
        billingHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                // handleError with no exception ends in BillingUtils.handleBillingFailure when
                // Play services and the network are both present.
                if (!result.isSuccess()) {
                    // Oh noes, there was a problem.

                    handleError(null);
                    return;
                }

                // Setup can finish after onDestroy has nulled the helper.
                if (billingHelper == null) {
                    return;
                }

                // start query if in-app purchase is supported
                queryInventory();
            }
        });

        return view;
    }

    @Override
    public void onDestroy() {
        if (billingHelper != null) {
            try {
                // dispose can throw while an async operation is running; the helper is nulled
                // either way.
                billingHelper.dispose();
            } catch (IabHelper.IabAsyncInProgressException e) {
                e.printStackTrace();
            }
            billingHelper = null;
        }
        super.onDestroy();
    }

    private IabHelper.OnIabPurchaseFinishedListener purchaseListener = new IabHelper.OnIabPurchaseFinishedListener() {

        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase info) {
            // These guards stop a late callback from working on a destroyed fragment.
            if (billingHelper == null) {
                return;
            }
            if (getHostActivity() == null) {
                return;
            }

            if (result == null) {
                return;
            }
            if (result.isFailure() == true) {
                // -1005 ends silently. For 7, the stored purchase is consumed only when
                // CONSUME_PREFERENCE_KEY is true; otherwise the in-progress message is shown.
                // Other failures go to handleError.
                if (result.getResponse() == -1005) {
                    //Purchase cancelled
                } else if (result.getResponse() == 7){
                    //Given purchase is already owned
                    //Check if consume preference key is there?
                    if (SFMApp.getInstance().getPreferences().getBoolean(CONSUME_PREFERENCE_KEY, false)) {
                        //Consume the item for retry
                        BillingUtils.consumePurchase(getContext(), billingHelper, purchase);

                    } else {
                        showDialog(null, getString(R.string.purchase_inprogress_message));
                    }
                } else {
                    handleError(null);
                }
                return;
            }

            // The success dialog is shown before the inventory is queried again.
            showDialog(getString(R.string.donate_success),
                    getString(R.string.donated_msg));

            // update current list
            queryInventory();
            // queryInventory is asynchronous, so this label is set first; when the new result
            // arrives, its listener sets the price and then the owned label again if the purchase
            // is listed.
            vipButton.setText(R.string.donated);

            // set preference for check purchase history
            SFMApp.getInstance().getPreferences()
                    .putBoolean("IS_DONATED", true);
            SFMApp.cachedDonationState = null;
            // Posted only after the preference and cache are updated, so any subscriber runs after
            // the ownership change.
            EventBus.getDefault().post(new PurchaseEvent());

        }
    };

    private void queryInventory() {
        List<String> additionalSkuList = new ArrayList<String>();
        // Only the vip product id is requested; the listener reads its price and its purchase from
        // the result.
        additionalSkuList.add("com.cv.filemanager_vip");

        try {
            billingHelper.queryInventoryAsync(
                    true, additionalSkuList, null, inventoryListener);
        } catch (Exception ex) {
            // If the query cannot start, the error is only reported, and the button keeps its
            // current text.
            ErrorReporter.getErrorMessage(ex);
        }
    }

    /*
     * OK Button dialog;
     */


    private void showDialog(String title, String msg) {
        if (getHostActivity() == null) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(
                getHostActivity());

        // Only a non-empty title gets the tinted info icon; a tinting failure is ignored and the
        // untinted icon is still set.
        if (!TextUtils.isEmpty(title)) {
            builder.setTitle(title);
            Drawable d = ContextCompat.getDrawable(getHostActivity(),
                    R.drawable.amg_info);
            try {
                d.setColorFilter(new PorterDuffColorFilter(
                        ContextCompat.getColor(getHostActivity(),
                                R.color.material_blue_grey_500),
                        PorterDuff.Mode.MULTIPLY));
            } catch (Exception e) {
            }
            builder.setIcon(d);
        }

        builder.setMessage(msg);
        // A null listener means OK only dismisses the dialog.
        builder.setPositiveButton(R.string.dialog_ok, null);

        builder.create().show();
    }

    public void handleError(Exception ex) {
        try {
            // Only the first matching cause is reported, in this order: no Play services, no
            // network, a thrown exception (also logged to Crashlytics), then a billing failure
            // with no exception.
            if (!FileManagerUtils.isPlayServicesAvailable(getHostActivity())) {
                Toast.makeText(getHostActivity(), ResourceUtils.getString(R.string.in_app_purchase_required_play_services), Toast.LENGTH_SHORT).show();
            } else if (!FileManagerUtils.isNetworkConnected()) {
                Toast.makeText(getHostActivity(), ResourceUtils.getString(R.string.activity_not_available_connect_network), Toast.LENGTH_SHORT).show();
            } else if (ex != null) {
                Crashlytics.logException(ex);
                Toast.makeText(getHostActivity(), ResourceUtils.getString(R.string.unknow_error_try_again), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getHostActivity(), ResourceUtils.getString(R.string.unknow_error_try_again), Toast.LENGTH_SHORT).show();
                BillingUtils.handleBillingFailure(getHostActivity());
            }
        } catch (Exception e) {
            // Failures while reporting go to ErrorReporter and never reach the caller.
            ErrorReporter.getErrorMessage(e);
        }
    }
}
