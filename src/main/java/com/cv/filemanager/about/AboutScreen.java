/*
 * Builds and shows the About dialog. The content is a version line followed by the description
 * text, and the neutral button opens the website in whatever app handles web links. The version
 * comes from the package manager; when that lookup fails, the line is still shown, only without a
 * number.
 */
package com.cv.filemanager.about;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.cv.filemanager.R;

/**
 * The "About" dialog of the drawer: app name, version and a short description, with a button to
 * the website.
 */
public final class AboutScreen {

    /**
     * Parsed into a uri and sent with ACTION_VIEW by the neutral button.
     */
    public static final String WEBSITE = "http://www.vendor.example/";

    private AboutScreen() {
    }

    /**
     * Returns the dialog already shown, so the caller can keep it to dismiss it later.
     */
    public static MaterialDialog show(final Activity activity) {
        return new MaterialDialog.Builder(activity)
                .title(R.string.app_name)
                .content(getVersionLine(activity) + "\n\n" + activity.getString(R.string.about_description))
                .positiveText(R.string.ok)
                .neutralText(R.string.about_website)
                .onNeutral(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        // With no app to handle ACTION_VIEW for this uri, startActivity throws
                        // ActivityNotFoundException; catching it turns the tap into a no-op
                        // instead of a crash.
                        try {
                            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(WEBSITE)));
                        } catch (ActivityNotFoundException e) {
                            // no browser: nothing to open
                        }
                    }
                })
                .show();
    }

    static String getVersionLine(Activity activity) {
        // Starts empty so that a failed lookup still gives the format string an argument.
        String version = "";
        try {
            PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            version = info.versionName;
        } catch (Exception e) {
            // shown without a number
        }
        // The version is inserted into the about_version format string.
        return activity.getString(R.string.about_version, version);
    }
}
