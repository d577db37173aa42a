/*
 * Builds the feedback flow from three steps. show opens a multi-line text prompt. Its callback
 * passes the text to send, which wraps buildIntent's mailto intent in a chooser. buildIntent
 * appends getDeviceInfo below a separator line, so each message carries the device details.
 */
package com.cv.filemanager.feedback;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.text.InputType;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.cv.filemanager.R;

import java.util.Locale;

/**
 * Asks the user for a feedback message and hands it, with a block of device information, to a
 * mail app addressed to the support address.
 */
public final class FeedbackDialog {

    public static final String SUPPORT_ADDRESS = "support@vendor.example";

    private FeedbackDialog() {
    }

    public static MaterialDialog show(final Activity activity) {
        // The input is not optional (false), so the send button stays disabled while the text is
        // empty.
        return new MaterialDialog.Builder(activity)
                .title(R.string.feedback_title)
                .inputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE
                        | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES)
                .input(activity.getString(R.string.feedback_hint), null, false,
                        new MaterialDialog.InputCallback() {
                            @Override
                            public void onInput(MaterialDialog dialog, CharSequence input) {
                                send(activity, input.toString());
                            }
                        })
                .positiveText(R.string.feedback_send)
                .negativeText(R.string.cancel)
                .show();
    }

    /**
     * Opens the mail app chooser with the message; a toast when no mail app is installed.
     */
    static void send(Activity activity, String message) {
        try {
            // The chooser lets the user pick among mail apps; the intent is built fresh with the
            // current text each time.
            activity.startActivity(Intent.createChooser(buildIntent(activity, message),
                    activity.getString(R.string.feedback_title)));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity, R.string.no_mail_app, Toast.LENGTH_LONG).show();
        }
    }

    static Intent buildIntent(Context context, String message) {
        // ACTION_SENDTO with a mailto URI limits the handlers to mail apps; the address is also
        // given as EXTRA_EMAIL for apps that read only the extra.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", SUPPORT_ADDRESS, null));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{SUPPORT_ADDRESS});
        intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.feedback_title) + ": "
                + context.getString(R.string.app_name));
        // The body is the user's text, a blank line, a dash line, then the device block.
        intent.putExtra(Intent.EXTRA_TEXT, message + "\n\n------------------------\n" + getDeviceInfo(context));
        return intent;
    }

    /**
     * Android version, device and app version, one per line.
     */
    public static String getDeviceInfo(Context context) {
        StringBuilder sb = new StringBuilder();
        sb.append("SDK: ").append(Build.VERSION.SDK_INT).append('\n');
        sb.append("RELEASE: ").append(Build.VERSION.RELEASE).append('\n');
        sb.append("MANUFACTURER: ").append(Build.MANUFACTURER).append('\n');
        sb.append("MODEL: ").append(Build.MODEL).append('\n');
        sb.append("LOCALE: ").append(Locale.getDefault()).append('\n');
        try {
            // The app's own package is queried; on failure the version line is skipped, and the
            // text keeps the other lines.
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            sb.append("APP VERSION: ").append(info.versionName).append(" (").append(info.versionCode).append(")\n");
        } catch (Exception e) {
            // the version line is left out
        }
        return sb.toString();
    }
}
