/*
 * Shows storage-related feedback and connection dialogs: Alerter banners for messages, errors and
 * successes, plus the options, edit and delete dialogs for a saved storage device.
 * showDeviceOptions leads to showEditStorageDialog or showDeleteCloudDialog. The edit path opens
 * either the SMB drawer item or the cloud wizard. The delete path removes the connection from the
 * database, shows a banner and refreshes the drawer when running in MainActivity. The showMessage,
 * showError and showSuccess wrappers map onto the two banner styles.
 */
package com.cv.filemanager.filemanager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.NonNull;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.cv.filemanager.R;
import com.cv.filemanager.activities.MainActivity;
import com.cv.filemanager.addcloudwizard.CloudWizardActivity;
import com.cv.filemanager.database.DatabaseHandler;
import com.cv.filemanager.database.SType;
import com.cv.filemanager.database.UniqueStorageDevice;
import com.github.javiersantos.materialstyleddialogs.MaterialStyledDialog;
import com.tapadoo.alerter.Alerter;

public class StorageDialogs {

    /**
     * Shows a swipe-dismissable info banner for 6000 ms. Nothing happens for a null or finishing
     * activity. An empty message or action leaves the title or text unset, so showInfoSnackbar(a,
     * "Saved", null) shows a title-only banner.
     */
    public static void showInfoSnackbar(Activity activity, String message, String action) {
        if (activity == null || activity.isFinishing()) return;
        Alerter snackbar = Alerter.create(activity);
        snackbar.setBackgroundColorRes(R.color.alert_info_background);
        snackbar.enableSwipeToDismiss();
        snackbar.setDuration(6000L);
        if (!TextUtils.isEmpty(message)) snackbar.setTitle(message);
        if (!TextUtils.isEmpty(action))
            snackbar.setText(action);
        snackbar.show();
    }

    /**
     * Same as showInfoSnackbar, except for the background colour.
     */
    public static void showErrorSnackbar(Activity activity, String message, String action) {
        if (activity == null || activity.isFinishing()) return;
        Alerter snackbar = Alerter.create(activity);
        snackbar.setBackgroundColorRes(R.color.materialize_yellow);
        snackbar.enableSwipeToDismiss();
        snackbar.setDuration(6000L);
        if (!TextUtils.isEmpty(message)) snackbar.setTitle(message);
        if (!TextUtils.isEmpty(action))
            snackbar.setText(action);
        snackbar.show();
    }

    /**
     * For SMB devices, the button opens the SMB screen through the drawer, and only when
     * context is a MainActivity. Any other type starts the cloud wizard with the device as an
     * extra.
     */
    public static void showEditStorageDialog(final Context context, final UniqueStorageDevice device) {
        MaterialStyledDialog.Builder builder = new MaterialStyledDialog.Builder(context);
        builder.setDescription(ResourceUtils.getString(R.string.connected));
        builder.setHeaderColor(R.color.md_indigo_600);
        builder.setIcon(R.drawable.path_info);
        builder.withIconAnimation(false);
        // Not cancelable, so only the two buttons close it.
        builder.setCancelable(false);
        builder.setPositiveText(ResourceUtils.getString(R.string.sign_in));
        builder.onPositive(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                // The dialog is cancelled before navigating, so it is gone when the next screen
                // appears.
                dialog.cancel();

                if (device.getType() == SType.SMB) {
                    if (context instanceof MainActivity) {
                        ((MainActivity)context).drawerController.openDrawerItem(58, true);
                    }
                } else {
                    Intent intent = new Intent(context, CloudWizardActivity.class);
                    // putExtra needs a Parcelable here, so UniqueStorageDevice must implement it;
                    // otherwise the cast throws when the button is pressed.
                    intent.putExtra("UNIQUE_STORAGE_DEVICE", (Parcelable) device);
                    context.startActivity(intent);
                }
            }
        });
        // The negative button has no callback.
        builder.setNegativeText(ResourceUtils.getString(R.string.dialog_ok_button));
        MaterialStyledDialog dialog = builder.build();
        dialog.show();
    }

    public static void showDeleteCloudDialog(final Activity activity, final UniqueStorageDevice device) {
        MaterialStyledDialog.Builder builder = new MaterialStyledDialog.Builder(activity);
        builder.setTitle(R.string.unknown_connection);
        // The device name is appended after " -- " so the user sees which connection is meant.
        builder.setDescription(ResourceUtils.getString(R.string.cloud_delete_message) + " -- " + device.getName());
        builder.setHeaderColor(R.color.md_indigo_600);
        builder.setIcon(R.drawable.path_info);
        builder.withIconAnimation(false);
        builder.setCancelable(false);
        builder.setPositiveText(ResourceUtils.getString(R.string.cloud_delete));
        builder.onPositive(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                dialog.cancel();
                // The connection is deleted as soon as the button is pressed, before the banner
                // and the drawer refresh; a new DatabaseHandler is created for each deletion.
                DatabaseHandler db = new DatabaseHandler(activity);
                db.deleteCloudConnection(device);
                showErrorSnackbar(activity, activity.getString(R.string.connection_removed), null);
                // The drawer refresh runs only inside MainActivity, and any exception from it is
                // swallowed, so the deletion and the banner stand.
                try {
                    if (activity instanceof MainActivity) {
                        ((MainActivity)activity).drawerController.refreshDrawerItems();
                    }
                } catch (Exception e) {

                }
            }
        });
        builder.setNegativeText(ResourceUtils.getString(R.string.dialog_ok_button));
        MaterialStyledDialog dialog = builder.build();
        dialog.show();
    }

    /**
     * A drawer device's options: edit its connection or delete it.
     */
    public static void showDeviceOptions(final Activity activity, final UniqueStorageDevice device) {
        new MaterialDialog.Builder(activity)
                .title(device.getName())
                .items(ResourceUtils.getString(R.string.edit_storage), ResourceUtils.getString(R.string.cloud_delete))
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, View itemView, int position, CharSequence text) {
                        // Index 0 is the edit item; any other index deletes, and the list has only
                        // the two items.
                        if (position == 0) showEditStorageDialog(activity, device);
                        else showDeleteCloudDialog(activity, device);
                    }
                })
                .show();
    }

    /** Names the callers use: a message, an error, a success. */
    public static void showMessage(Activity activity, String message, String action) {
        showInfoSnackbar(activity, message, action);
    }

    /**
     * Errors use the yellow banner style.
     */
    public static void showError(Activity activity, String message, String action) {
        showErrorSnackbar(activity, message, action);
    }

    /**
     * Successes use the same info style as showMessage, so the two look identical.
     */
    public static void showSuccess(Activity activity, String message, String action) {
        showInfoSnackbar(activity, message, action);
    }

    /**
     * Mutable holder for one storage device, set through the constructor.
     */
    public static class StorageDeviceHolder {
        public UniqueStorageDevice device;
        public StorageDeviceHolder(UniqueStorageDevice device) {
            this.device = device;
        }
    }

}
