package com.cv.filemanager.filemanager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;
import android.text.TextUtils;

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

public class StorageDialogs {

    /**
     * Shows a snackbar for 6000 ms. Does nothing if the activity is null or finishing. An empty
     * message or action is skipped rather than set.
     */
    public static void showInfoSnackbar(Activity activity, String message, String action) {
        if (activity == null || activity.isFinishing()) return;
        c.g.a.b_2 snackbar = null;
        snackbar = c.g.a.b_2.b(activity);
        snackbar.a(2131099938);
        snackbar.a();
        snackbar.a(6000L);
        if (!TextUtils.isEmpty(message)) snackbar.b(message);
        if (!TextUtils.isEmpty(action))
            snackbar.a(action);
        snackbar.b();
    }

    /**
     * Same as showInfoSnackbar, except for the color passed to a().
     */
    public static void showErrorSnackbar(Activity activity, String message, String action) {
        if (activity == null || activity.isFinishing()) return;
        c.g.a.b_2 snackbar = null;
        snackbar = c.g.a.b_2.b(activity);
        snackbar.a(R.color.materialize_yellow);
        snackbar.a();
        snackbar.a(6000L);
        if (!TextUtils.isEmpty(message)) snackbar.b(message);
        if (!TextUtils.isEmpty(action))
            snackbar.a(action);
        snackbar.b();
    }

    /**
     * For SMB devices, the button opens the SMB screen through the navigator, and only when
     * context is a MainActivity. Any other type starts the cloud wizard with the device as an
     * extra.
     */
    public static void showEditStorageDialog(final Context context, final UniqueStorageDevice device) {
        MaterialStyledDialog.Builder builder = new MaterialStyledDialog.Builder(context);
        builder.a(ResourceHelper.getString2(R.string.connected));
        builder.b(R.color.md_indigo_600);
        builder.b(Integer.valueOf(R.drawable.path_info));
        builder.f(false);
        builder.c(false);
        builder.d(ResourceHelper.getString2(2131821996));
        builder.c(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                dialog.cancel();

                if (device.getType() == SType.SMB) {
                    if (context instanceof MainActivity) {
                        ((MainActivity)context).navigator.open(58, true);
                    }
                } else {
                    Intent intent = new Intent(context, CloudWizardActivity.class);
                    // The cast fails at runtime unless UniqueStorageDevice implements Parcelable.
                    intent.putExtra("UNIQUE_STORAGE_DEVICE", (Parcelable) device);
                    context.startActivity(intent);
                }
            }
        });
        builder.b(ResourceHelper.getString2(R.string.dialog_ok_button));
        MaterialStyledDialog dialog = builder.a();
        dialog.show();
    }

    public static void showDeleteCloudDialog(final Activity activity, final UniqueStorageDevice device) {
        MaterialStyledDialog.Builder builder = new MaterialStyledDialog.Builder(activity);
        builder.f(R.string.unknown_connection);
        builder.a(ResourceHelper.getString2(R.string.cloud_delete_message) + " -- " + device.getName());
        builder.b(R.color.md_indigo_600);
        builder.b(Integer.valueOf(R.drawable.path_info));
        builder.f(false);
        builder.c(false);
        builder.d(ResourceHelper.getString2(R.string.cloud_delete));
        builder.c(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                dialog.cancel();
                DatabaseHandler db = new DatabaseHandler(activity);
                db.deleteCloudConnection(device);
                // The snackbar is shown right after the delete call.
                showErrorSnackbar(activity, activity.getString(2131820827), null);
                // A failed navigator refresh is swallowed, so the snackbar stays and nothing
                // propagates out of the dialog callback.
                try {
                    if (activity instanceof MainActivity) {
                        ((MainActivity)activity).navigator.refresh();
                    }
                } catch (Exception e) {

                }
            }
        });
        builder.b(ResourceHelper.getString2(R.string.dialog_ok_button));
        MaterialStyledDialog dialog = builder.a();
        dialog.show();
    }



    /**
     * Wraps a device reference in a public, mutable field.
     */
    public static class StorageDeviceHolder {
        public UniqueStorageDevice device;
        public StorageDeviceHolder(UniqueStorageDevice device) {
            this.device = device;
        }
    }

}
