/*
 * Builds the rating dialog that replaces the plain exit for unpaid users. loadConfig turns the
 * message resource into a config, and a null content there means no dialog is shown. show turns a
 * config into a showing dialog whose buttons either finish the given activity or send the user to
 * the app's store page. The class holds no state: both methods are static, and each call to show
 * builds a new dialog.
 */
package com.cv.filemanager.view;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.cv.filemanager.R;
import com.cv.filemanager.activities.MainActivity;

/**
 * The dialog shown on back from the home screen to users who did not buy the app, when the
 * activity's exit dialog config has content: the content, an Exit and a Cancel button and a
 * button that opens the app's page in the store to rate it.
 */
public final class ExitDialog {

    private ExitDialog() {
    }

    /**
     * The app's exit dialog config: a thank-you message asking for a rating. Its content is null
     * when the message resource is empty, which keeps the plain two-press exit.
     */
    public static MainActivity.ExitDialogConfig loadConfig(Context context) {
        // A fresh config per call, and only its content field is filled here.
        MainActivity.ExitDialogConfig config = new MainActivity.ExitDialogConfig();
        String content = context.getString(R.string.exit_dialog_content);
        // A blank message becomes null, so callers test a single value rather than null or blank.
        config.content = TextUtils.isEmpty(content) ? null : content;
        return config;
    }

    /**
     * The dialog is shown at once and returned, so callers can keep, inspect or dismiss it. The
     * Cancel button has no callback of its own.
     */
    public static MaterialDialog show(final Activity activity, MainActivity.ExitDialogConfig config) {
        return new MaterialDialog.Builder(activity)
                .title(R.string.exit_dialog_title)
                .content(config.getContent())
                .positiveText(R.string.exit_dialog_exit)
                .negativeText(R.string.cancel)
                .neutralText(R.string.exit_dialog_rate)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        activity.finish();
                    }
                })
                .onNeutral(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        try {
                            // The store page is addressed by this app's own package name, read at
                            // run time, so a build with another package name opens its own page.
                            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id=" + activity.getPackageName())));
                        } catch (ActivityNotFoundException e) {
                            // no store app: the dialog just closes
                        }
                    }
                })
                .show();
    }
}
