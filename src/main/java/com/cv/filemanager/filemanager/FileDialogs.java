/*
 * Static helpers that open the app's dialogs and folder choosers from an activity or a preference.
 * Archive handling runs as a chain: showOpenConfirmDialog or showApkOptionsDialog leads to
 * showExtractFolderChooser, which opens a FolderChooserDialog tagged with the archive URI. The
 * compress and FTP-share choosers follow the same pattern with other tags. The cache-size and
 * lock-time pickers share one shape: an insertion-ordered map from stored value to label, a
 * preselected index found from the saved preference, and a single-choice callback that writes the
 * chosen key back to SFMApp preferences. formatDuration supplies the lock-time labels and the
 * summary.
 */
package com.cv.filemanager.filemanager;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.preference.Preference;
import android.text.format.Formatter;
import android.view.View;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.folderselector.FolderChooserDialog;
import com.cv.filemanager.R;
import com.cv.filemanager.activities.MainActivity;
import com.cv.filemanager.browser.FileBrowserFragment;
import com.cv.filemanager.files.FileOpener;
import com.cv.filemanager.filemanager.folder.LocalFileSystem;
import com.cv.filemanager.filemanager.fallback.FallbackFileSystem;
import com.cv.filemanager.utils.FileManagerUtils;
import com.cv.filemanager.utils.SFMApp;
import com.github.javiersantos.materialstyleddialogs.MaterialStyledDialog;

import java.io.File;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.concurrent.TimeUnit;

public class FileDialogs {



    /**
     * Opens a folder chooser for the extraction target of the archive at uri. It tries to start in
     * the archive's own folder. That happens only when the current fragment is a
     * FileBrowserFragment browsing a LocalFileSystem or FallbackFileSystem, matched by exact class
     * name so subclasses do not count, and the URI resolves to an existing file. Any exception in
     * that lookup leaves path null, and the chooser then opens at its default location.
     */
    public static void showExtractFolderChooser(MainActivity activity, Uri uri) {

        String path = null;
        try {
            Fragment fragment = activity.getCurrentFragment();
            if (fragment != null && fragment instanceof FileBrowserFragment) {
                AbstractFileSystem source = ((FileBrowserFragment) fragment).getCurrentState();
                if (source.getClass().getName().equals(LocalFileSystem.class.getName()) || source.getClass()
                        .getName().equals(FallbackFileSystem.class.getName())) {
                    String p = UriPathResolver.getPathFromUri(SFMApp.getInstance(), uri);
                    if (p != null && new File(p).exists()) {
                        p = new File(p).getParent();
                        try {
                            // The parent folder is used only if it lies on a known storage; if the
                            // storage lookup itself throws, the folder is used anyway.
                            if (StorageTabs.findStorageForPath(p) != null) path = p;
                        } catch (Exception e) {
                            path = p;
                        }
                    }
                }
            }
        } catch (Exception e) {
        }

        FolderChooserDialog.Builder dialog = new FolderChooserDialog.Builder(activity);
        dialog.chooseButton(R.string.unknown_file_title);
        // No new-folder option is offered, so the user must pick an existing folder.
        dialog.allowNewFolder(false, 0);
        // The archive URI travels as the dialog tag, so whoever handles the chosen folder can read
        // back which archive it belongs to.
        dialog.tag(uri.toString());
        if (path != null) dialog.initialPath(path);
        dialog.show(activity);

        // The toast repeats the chooser button's string as a hint.
        Toast.makeText(activity, ResourceUtils.getString(R.string.unknown_file_title),
                Toast.LENGTH_SHORT).show();
    }

    /**
     * Same chooser as for extraction, but with a caller-supplied tag and no initial folder, so it
     * always opens at the chooser's default location.
     */
    public static void showCompressFolderChooser(MainActivity activity, String tag) {

        FolderChooserDialog.Builder dialog = new FolderChooserDialog.Builder(activity);
        dialog.chooseButton(R.string.unknown_address);
        dialog.allowNewFolder(false, 0);
        dialog.tag(tag);
        dialog.show(activity);

        Toast.makeText(activity, ResourceUtils.getString(R.string.unknown_address),
                Toast.LENGTH_SHORT).show();
    }

    /**
     * Leads two ways. The negative button, labelled with R.string.yes, goes to the extract-folder
     * chooser. The positive button hands the URI to FileOpener.openUri. The neutral button has no
     * callback attached.
     */
    public static void showApkOptionsDialog(final Uri uri, final MainActivity activity) {
        new MaterialStyledDialog.Builder(activity)
                .setTitle(R.string.apk_options_title)
                .setHeaderColor(R.color.materialize_deep_orange)
                .setIcon(R.drawable.path_alert)
                .setCancelable(true)
                .withIconAnimation(true)
                .withDialogAnimation(true)
                .setDescription(R.string.additional_info)
                .setNeutralText(R.string.no)
                .setNegativeText(R.string.yes)
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {

                        showExtractFolderChooser(activity, uri);

                    }
                })
                .setPositiveText(R.string.ok)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {

                        FileOpener.openUri(uri, activity);

                    }
                })
                .build().show();

    }

    /**
     * Only one action here leads on, to showExtractFolderChooser.
     */
    public static void showOpenConfirmDialog(final Uri uri, final MainActivity activity) {
        new MaterialStyledDialog.Builder(activity)
                .setHeaderColor(R.color.materialize_yellow)
                .setIcon(R.drawable.path_warning)
                .withIconAnimation(true)
                .setCancelable(true)
                .withDialogAnimation(true)
                .setTitle(R.string.extract_archive_title)
                .setDescription(R.string.extract_archive_message)
                .setNeutralText(R.string.no)
                .setPositiveText(R.string.yes)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {

                        showExtractFolderChooser(activity, uri);

                    }
                })
                .build().show();
    }



    /**
     * Folder chooser for picking what to share over FTP, tagged with the fixed string
     * FTP_SHARE_FILE_TAG. A null path, or one on no known storage, is not used as the start
     * folder. Here the storage lookup has no surrounding try, so an exception from
     * findStorageForPath reaches the caller.
     */
    public static void showFtpShareDialog(MainActivity activity, String path) {
        FolderChooserDialog.Builder dialog = new FolderChooserDialog.Builder(activity);
        dialog.chooseButton(R.string.label_share);
        dialog.allowNewFolder(false, 0);
        dialog.tag("FTP_SHARE_FILE_TAG");
        if (path != null)
            if (StorageTabs.findStorageForPath(path) != null)
                dialog.initialPath(path);
        dialog.show(activity);

        Toast.makeText(activity, ResourceUtils.getString(R.string.ftp_share_pick_hint), Toast.LENGTH_LONG).show();
    }




    /**
     * Offers five cache limits in bytes: 25 MiB, 50 MiB, 250 MiB, 1 GiB and 5 GiB (26214400 is 25
     * × 1024 × 1024). LinkedHashMap keeps insertion order, so list index i matches the i-th key
     * both when preselecting and in the callback.
     */
    public static void showCacheSizeDialog(Context context) {
        LinkedHashMap<Long, String> map = new LinkedHashMap<>();
        map.put(26214400L, Formatter.formatFileSize(context, 26214400L));
        map.put(52428800L, Formatter.formatFileSize(context, 52428800L));
        map.put(262144000L, Formatter.formatFileSize(context, 262144000L));
        map.put(1073741824L, Formatter.formatFileSize(context, 1073741824L));
        map.put(5368709120L, Formatter.formatFileSize(context, 5368709120L));
        long size = SFMApp.getInstance().getPreferences().get("CACHE_SIZE", 52428800L);
        ArrayList<Long> keys = new ArrayList<>(map.keySet());
        // The saved long is autoboxed for indexOf; a value not among the five keys gives -1, so no
        // item starts selected.
        int selection = keys.indexOf(size);
        MaterialDialog.Builder dialog = new MaterialDialog.Builder(context);
        dialog.title(R.string.pref_select_cache_size_title);
        dialog.items(map.values());
        dialog.itemsCallbackSingleChoice(selection, new MaterialDialog.ListCallbackSingleChoice() {

            @Override
            public boolean onSelection(MaterialDialog listDialog, View view, int which, CharSequence text) {
                // Fallback if the index lookup throws: 250 MiB, which differs from the 50 MiB
                // default used when reading the preference.
                Long value = 262144000L;
                try {
                    value = (Long) map.keySet().toArray()[which];
                } catch (Exception e) {
                }
                SFMApp.getInstance().getPreferences().put("CACHE_SIZE", value.longValue());
                return false;
            }
        });
        dialog.positiveText(R.string.ok);
        dialog.show();
    }



    public static void showTermsDialog(Activity activity) {
        View layout = activity.getLayoutInflater().inflate(R.layout.dialog_terms, null);
        WebView webView = layout.findViewById(R.id.webView);
        webView.loadUrl("file:///android_res/raw/t_c.html");
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
        alertDialogBuilder.setTitle(R.string.terms_and_conditions);
        alertDialogBuilder.setView(layout);
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setNegativeButton(R.string.ok_button, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog alert = alertDialogBuilder.create();
        alert.show();
    }

    /**
     * Turns milliseconds into a localized label, truncating toward zero: under 60 seconds it
     * counts seconds, otherwise whole minutes. Examples: 10000 gives 10 plus the second string;
     * 90000 is 90 seconds, which gives 1 with the singular minute string; 180000 gives 3 with the
     * plural string. The seconds branch always uses R.string.second, even for 1 or 0.
     */
    public static String formatDuration(long millis) {

        String duration = null;

        long seconds = TimeUnit.MILLISECONDS.toSeconds(millis);

        if (seconds < 60) {
            duration = NumberFormat.getInstance().format(seconds)
                    + " " + ResourceUtils.getString(R.string.second);
        } else {
            long minutes = TimeUnit.MILLISECONDS.toMinutes(millis);
            if (minutes == 1)
                duration = NumberFormat.getInstance().format(minutes)
                        + " " + ResourceUtils.getString(R.string.minute);
            else
                duration = NumberFormat.getInstance().format(minutes)
                        + " " + ResourceUtils.getString(R.string.minutes);
        }

        return duration;
    }


    /**
     * Offers seven PIN-lock timeouts from 10 seconds to 15 minutes, keyed by milliseconds and
     * labelled by formatDuration. The saved lock_time value preselects its item, or none if it
     * matches no key.
     */
    public static void showLockTimeDialog(Context context, Preference preference) {
        LinkedHashMap<Long, String> map = new LinkedHashMap<>();
        map.put(10000L, formatDuration(10 * 1000));
        map.put(30000L, formatDuration(30 * 1000));
        map.put(60000L, formatDuration(60 * 1000));
        map.put(180000L, formatDuration(3 * 60 * 1000));
        map.put(300000L, formatDuration(5 * 60 * 1000));
        map.put(600000L, formatDuration(10 * 60 * 1000));
        map.put(900000L, formatDuration(15 * 60 * 1000));
        long size = SFMApp.getInstance().getPreferences().get("lock_time", 60000L);
        ArrayList<Long> keys = new ArrayList<>(map.keySet());
        int selection = keys.indexOf(size);
        MaterialDialog.Builder dialog = new MaterialDialog.Builder(context);
        dialog.title(R.string.pref_pin_lock_time_title);
        dialog.items(map.values());
        dialog.itemsCallbackSingleChoice(selection, new MaterialDialog.ListCallbackSingleChoice() {

            @Override
            public boolean onSelection(MaterialDialog listDialog, View view, int which, CharSequence text) {
                Long value = 60000L;
                try {
                    value = (Long) map.keySet().toArray()[which];
                } catch (Exception e) {
                }
                // Stores first, then updates the summary and calls enablePinLock, so that call
                // runs after the new value is saved.
                SFMApp.getInstance().getPreferences().put("lock_time", value.longValue());
                preference.setSummary(formatDuration(value));
                FileManagerUtils.enablePinLock(SFMApp.getInstance());
                return false;
            }
        });
        dialog.positiveText(R.string.ok);
        dialog.show();
    }

}
