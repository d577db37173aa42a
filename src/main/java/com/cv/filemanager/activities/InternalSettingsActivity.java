/*
 * A read-only diagnostics page. buildReport gathers into one plain "name: value" text the app and
 * device details, the cache size, the premium and PIN-lock state, the persisted folder grants and
 * every default shared preference except those whose keys start with "PIN_". onCreate only sets up
 * the toolbar and puts the text into a TextView; the report is built once and does not refresh
 * while the page is open.
 */
package com.cv.filemanager.activities;

import android.content.Context;
import android.content.UriPermission;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Bundle;
import android.text.format.Formatter;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.cv.filemanager.R;
import com.cv.filemanager.security.PinLock;
import com.cv.filemanager.utils.SFMApp;

import java.io.File;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * A read-only page of internal values for support: app and device, cache, lock, granted folder
 * access and the stored preferences (without the PIN hash). Opened by tapping the version in the
 * settings 30 times.
 */
public class InternalSettingsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_internal_settings);
        ColorSettingsPreferences.setupToolbar(this, (Toolbar) findViewById(R.id.settings_toolbar),
                R.string.internal_settings_title);
        ((TextView) findViewById(R.id.internal_report)).setText(buildReport(this));
    }

    /**
     * Takes a Context rather than the activity, so the report can be built from any context.
     */
    static String buildReport(Context context) {
        StringBuilder sb = new StringBuilder();
        // A failed package lookup shows "?" instead of failing the report.
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            line(sb, "App version", info.versionName + " (" + info.versionCode + ")");
        } catch (Exception e) {
            line(sb, "App version", "?");
        }
        line(sb, "Android", Build.VERSION.RELEASE + " (SDK " + Build.VERSION.SDK_INT + ")");
        line(sb, "Device", Build.MANUFACTURER + " " + Build.MODEL);
        line(sb, "Locale", String.valueOf(Locale.getDefault()));
        line(sb, "Paid user", String.valueOf(SFMApp.isPremium()));
        // getExternalCacheDir can return null when shared storage is unavailable; sizeOf counts
        // null as 0, so only the internal cache is summed then.
        line(sb, "Cache used", Formatter.formatFileSize(context, sizeOf(context.getCacheDir())
                + sizeOf(context.getExternalCacheDir())));
        line(sb, "PIN lock", String.valueOf(PinLock.isPinSet()));
        // One line for each uri whose access was persisted, such as folders granted through the
        // system picker.
        for (UriPermission permission : context.getContentResolver().getPersistedUriPermissions()) {
            line(sb, "Granted", permission.getUri().toString());
        }
        sb.append("\nPreferences\n");
        // A TreeMap sorts the keys alphabetically, so the report lists them in a stable order.
        Map<String, ?> all = new TreeMap<>(android.preference.PreferenceManager
                .getDefaultSharedPreferences(context).getAll());
        for (Map.Entry<String, ?> entry : all.entrySet()) {
            // Any key starting with "PIN_" is left out so the stored PIN values never appear on
            // screen.
            if (entry.getKey().startsWith("PIN_")) {
                continue;
            }
            line(sb, entry.getKey(), String.valueOf(entry.getValue()));
        }
        return sb.toString();
    }

    /**
     * Each entry ends up as one line in the form "name: value".
     */
    private static void line(StringBuilder sb, String name, String value) {
        sb.append(name).append(": ").append(value).append('\n');
    }

    /**
     * Recursive size: a file counts its length and a folder the sum of its children, e.g. a folder
     * holding files of 10 and 20 bytes and a subfolder with one 5-byte file gives 35.
     */
    private static long sizeOf(File file) {
        if (file == null) {
            return 0;
        }
        if (file.isFile()) {
            return file.length();
        }
        long size = 0;
        // listFiles returns null for an unreadable folder or on an I/O error, and that folder then
        // counts as 0.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                size += sizeOf(child);
            }
        }
        return size;
    }
}
