/*
 * Gathers static helpers used across the app. Most work on strings alone; the storage checks read
 * the cached volume list from MimeTypes, and the theme and tree-URI helpers read and write the
 * app's preference store through SFMApp. The path helpers build on one another: getParentPath and
 * getFileName first strip trailing slashes, getFileExtension works on getFileName's result, and
 * the MIME lookups use that extension. The only mutable state is the id counter and the cached
 * recent-files count.
 */
package com.cv.filemanager.utils;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.afollestad.materialdialogs.MaterialDialog;
import com.cv.filemanager.R;
import com.cv.filemanager.adapter.FolderScope;
import com.cv.filemanager.security.PinLock;
import com.cv.filemanager.smb.MimeTypes;

import java.io.File;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Small static helpers shared by the file systems and screens: path strings, MIME types, theme
 * colours, network state, stored tree URIs and one-line dialogs and toasts.
 */
public final class FileManagerUtils {

    /**
     * Log tag; debug messages are written only when this tag is loggable at DEBUG.
     */
    private static final String TAG = "FileManager";

    /**
     * Preference keys of the theme settings: dark theme on/off and the chosen colours (ints). Unset
     * colours come from the app theme's colorAccent / colorPrimary.
     */
    public static final String PREF_DARK_THEME = "dark_theme";
    public static final String PREF_ACCENT_COLOR = "accent_color";
    public static final String PREF_PRIMARY_COLOR = "primary_color";

    /**
     * Preference key prefix of the Storage Access Framework tree URI granted for a storage device,
     * followed by the device's unique id.
     */
    public static final String PREF_TREE_URI_PREFIX = "TREE_URI_";

    /** MIME type used when none can be told from a name. */
    public static final String DEFAULT_MIME_TYPE = "*/*";

    /** The width in dp a grid cell needs, which decides the automatic column count. */
    private static final int GRID_CELL_WIDTH_DP = 110;

    /**
     * The number of recent files to list, read once per process from the preferences (null
     * until then; the settings screen clears it when the number changes).
     */
    public static Integer cachedRecentFilesCount;

    /**
     * Ids start at 1 and rise by one per call across all threads; the counter starts again in each
     * new process.
     */
    private static final AtomicInteger ID_COUNTER = new AtomicInteger(1);

    private FileManagerUtils() {
    }

    // ---- strings and paths ----

    /**
     * True when part occurs in text, ignoring case; false when either is null.
     */
    public static boolean containsIgnoreCase(String text, String part) {
        if (text == null || part == null) {
            return false;
        }
        // Locale.ROOT keeps the lower-casing independent of the device language, so both sides are
        // compared the same way everywhere.
        return text.toLowerCase(Locale.ROOT).contains(part.toLowerCase(Locale.ROOT));
    }

    /**
     * True when index points into the array (false for a null array).
     */
    public static boolean isValidArrayIndex(Object[] array, int index) {
        return array != null && index >= 0 && index < array.length;
    }

    /**
     * Null becomes the empty string; any other text is returned unchanged.
     */
    public static String nullToString(String text) {
        return text == null ? "" : text;
    }

    /**
     * The name without surrounding white space ("" for null), as files are created under it.
     */
    public static String trimString(String text) {
        return text == null ? "" : text.trim();
    }

    /**
     * "a" + "b" gives "a/b", with exactly one slash between the two parts.
     */
    public static String joinPaths(String parent, String child) {
        // An empty parent returns the child unchanged, and an empty child returns the parent.
        if (TextUtils.isEmpty(parent)) {
            return child;
        }
        if (TextUtils.isEmpty(child)) {
            return parent;
        }
        boolean parentSlash = parent.endsWith("/");
        boolean childSlash = child.startsWith("/");
        // "a/" + "/b" gives "a/b" by dropping one of the two slashes; when exactly one side has a
        // slash, the parts are simply joined.
        if (parentSlash && childSlash) {
            return parent + child.substring(1);
        }
        if (parentSlash || childSlash) {
            return parent + child;
        }
        return parent + "/" + child;
    }

    /**
     * The folder that holds path: "/a/b" gives "/a", "/a" gives "/"; a name without a slash has
     * no parent ("").
     */
    public static String getParentPath(String path) {
        if (path == null) {
            return null;
        }
        // Trailing slashes are removed first, so "/a/b/" gives "/a", just like "/a/b".
        String p = removeTrailingSlash(path);
        int slash = p.lastIndexOf('/');
        if (slash < 0) {
            return "";
        }
        // A slash only at the start means the parent is the root: "/a" and "/" both give "/".
        if (slash == 0) {
            return "/";
        }
        return p.substring(0, slash);
    }

    /**
     * The last part of a path ("/a/b.txt" gives "b.txt"; a trailing slash is ignored).
     */
    public static String getFileName(String path) {
        if (path == null) {
            return null;
        }
        String p = removeTrailingSlash(path);
        // Without a slash, lastIndexOf is -1 and the whole name is returned; the root "/" gives
        // "".
        return p.substring(p.lastIndexOf('/') + 1);
    }

    /**
     * The extension after the last dot of the file name, without the dot ("" when there is none),
     * in lower case if asked.
     */
    public static String getFileExtension(String path, boolean lowerCase) {
        String name = getFileName(path);
        if (name == null) {
            return "";
        }
        int dot = name.lastIndexOf('.');
        // "notes." ends in a dot and has no extension, while ".bashrc" has its dot at 0 and gives
        // "bashrc". A dot in a folder name is never seen, because only the file name is searched.
        if (dot < 0 || dot == name.length() - 1) {
            return "";
        }
        String ext = name.substring(dot + 1);
        return lowerCase ? ext.toLowerCase(Locale.ROOT) : ext;
    }

    public static String ensureTrailingSlash(String path) {
        if (path == null) {
            // Null is treated as the root.
            return "/";
        }
        return path.endsWith("/") ? path : path + "/";
    }

    /**
     * The path without trailing slashes; the root "/" stays as it is.
     */
    public static String removeTrailingSlash(String path) {
        if (path == null) {
            return null;
        }
        String p = path;
        // Slashes are removed one at a time while more than one character is left: "/a//" gives
        // "/a" and "///" gives "/".
        while (p.length() > 1 && p.endsWith("/")) {
            p = p.substring(0, p.length() - 1);
        }
        return p;
    }

    // ---- MIME types ----

    /**
     * The MIME type known for the file name's extension, or {@link #DEFAULT_MIME_TYPE}.
     */
    public static String getMimeTypeOrDefault(String name) {
        String ext = getFileExtension(name, true);
        // A name without an extension skips the lookup; an extension unknown to MimeTypeMap also
        // ends in the default type.
        String mime = TextUtils.isEmpty(ext) ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        return mime == null ? DEFAULT_MIME_TYPE : mime;
    }

    /**
     * As {@link #getMimeTypeOrDefault(String)}; a folder has the document-folder type.
     */
    public static String getMimeType(String path, boolean isDirectory) {
        if (isDirectory) {
            // Folders get DocumentsContract's directory type without looking at the name.
            return DocumentsContract.Document.MIME_TYPE_DIR;
        }
        return getMimeTypeOrDefault(path);
    }

    /**
     * The type the content provider gives for the uri, else the one of its file name.
     */
    public static String getUriMimeType(Uri uri, Context context) {
        String mime = null;
        // Only content uris are sent to the resolver. File and other uris, a null context, or a
        // provider that returns no type all fall back to the extension of the uri's path.
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme()) && context != null) {
            mime = context.getContentResolver().getType(uri);
        }
        return mime != null ? mime : getMimeTypeOrDefault(uri.getPath());
    }

    /**
     * Google Docs, Sheets, Slides ... files, which have no bytes of their own and must be exported.
     */
    public static boolean isGoogleAppsMimeType(String mimeType) {
        return mimeType != null && mimeType.startsWith("application/vnd.google-apps.");
    }

    // ---- app, device and threads ----

    /**
     * Whether the storage state may be written into crash logs; the app has no opt-out for it.
     */
    public static boolean isLoggingAllowed() {
        return true;
    }

    /**
     * Keeps a message that is of no use to the user; it goes to the debug log only.
     */
    public static void logDebug(String message) {
        // The check skips the string conversion and the log call unless DEBUG logging is on for
        // the tag; a null message is logged as "null".
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, String.valueOf(message));
        }
    }

    /**
     * Sleeps; an interrupt ends the sleep early and stays set on the thread.
     */
    public static void sleepMillis(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Setting the interrupt flag again lets the caller's loop, or its next blocking call,
            // still see the interrupt.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Turns the app's PIN lock on (after a PIN was set) or counts the app as in use now (after
     * the lock time changed); see {@link PinLock#enable(Context)}.
     */
    public static void enablePinLock(Context context) {
        PinLock.enable(context);
    }

    /**
     * A new id for a background operation (its notification and its entry in the task lists).
     */
    public static int generateUniqueId() {
        // getAndIncrement hands out each value exactly once, even when calls run concurrently.
        return ID_COUNTER.getAndIncrement();
    }

    /**
     * True when Google Play services (which in-app purchases go through) are usable.
     */
    public static boolean isPlayServicesAvailable(android.content.Context context) {
        return com.google.android.gms.common.GoogleApiAvailability.getInstance()
                .isGooglePlayServicesAvailable(context) == com.google.android.gms.common.ConnectionResult.SUCCESS;
    }

    public static boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) SFMApp.getAppContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        // With no active network the info is null, which counts as not connected.
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * True when the fragment can no longer touch its screen (gone, not added, or without activity).
     */
    public static boolean isFragmentDetached(Fragment fragment) {
        // Checked before a callback that may arrive after the screen has gone touches views or the
        // activity.
        return fragment == null || !fragment.isAdded() || fragment.isDetached()
                || fragment.getActivity() == null;
    }

    /**
     * The public Downloads folder of the primary storage.
     */
    public static String getDownloadsPath() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                .getAbsolutePath();
    }

    /**
     * A folder for temporary copies (downloads, thumbnails), in the app's cache.
     */
    public static File getTempDirectory() {
        File dir = new File(SFMApp.getAppContext().getCacheDir(), "temp");
        // The folder is created on first use, along with any missing parents.
        if (!dir.isDirectory()) {
            dir.mkdirs();
        }
        return dir;
    }

    /**
     * The tree URI granted for the storage device with this unique id, or null.
     */
    public static String getTreeUri(String uniqueId) {
        // The key is the prefix plus the device id, e.g. TREE_URI_1234-ABCD; a device that was
        // never granted gives null.
        return SFMApp.getInstance().getPreferenceStore().getString(PREF_TREE_URI_PREFIX + uniqueId, null);
    }

    /**
     * Keeps the tree URI the user granted for a USB device, for {@link #getTreeUri(String)}.
     */
    public static void saveUsbTreeUri(String uniqueId, String treeUri) {
        SFMApp.getInstance().getPreferenceStore().putString(PREF_TREE_URI_PREFIX + uniqueId, treeUri);
    }

    /** Authority of the system's document provider that serves the storage volumes. */
    public static final String EXTERNAL_STORAGE_DOCUMENTS = "com.android.externalstorage.documents";

    /**
     * The volume a document tree of the storage provider stands for, when the tree is a whole
     * volume: "1234-ABCD" for the tree "1234-ABCD:". Null for any other uri (another provider, a
     * folder inside a volume, not a tree).
     */
    private static String treeVolumeId(Uri treeUri) {
        // Only trees from the system's external-storage document provider are recognised.
        if (treeUri == null || !EXTERNAL_STORAGE_DOCUMENTS.equals(treeUri.getAuthority())) {
            return null;
        }
        String documentId;
        try {
            // A uri that is not a tree makes getTreeDocumentId throw, which counts as no volume.
            documentId = DocumentsContract.getTreeDocumentId(treeUri);
        } catch (RuntimeException e) {
            return null;
        }
        int colon = documentId == null ? -1 : documentId.indexOf(':');
        // The id must contain exactly one colon, at the end and not at the start: "1234-ABCD:"
        // gives 1234-ABCD and "primary:" gives primary, while "1234-ABCD:DCIM" (a folder) and ":"
        // give null.
        if (colon <= 0 || colon != documentId.length() - 1) {
            return null;
        }
        return documentId.substring(0, colon);
    }

    /**
     * True when the chosen tree can be a USB drive: a whole volume other than the primary storage,
     * and not one of the listed volumes that is an SD card (a listed volume counts as USB when its
     * label names USB, as in the drawer).
     */
    public static boolean isValidUsbTree(Activity activity, Uri treeUri) {
        String volume = treeVolumeId(treeUri);
        // The primary storage's tree is never accepted as a USB drive.
        if (volume == null || "primary".equalsIgnoreCase(volume)) {
            return false;
        }
        for (FolderScope scope : MimeTypes.getStorageVolumes(activity)) {
            // A listed volume is matched by the name of its mount folder, e.g. /storage/1234-ABCD
            // matches 1234-ABCD; the first match decides, based on its label.
            if (volume.equalsIgnoreCase(new File(scope.getPath()).getName())) {
                return containsIgnoreCase(scope.getDescription(), "usb");
            }
        }
        // A volume id that matches none of the listed mount folders is accepted as a USB drive.
        return true;
    }

    /**
     * True when the chosen tree is the whole volume that write access was asked for: the volume
     * mounted at targetPath (the volume id is the mount folder's name, e.g. /storage/1234-ABCD).
     * Without a target any listed volume other than the primary storage will do.
     */
    public static boolean isValidWriteTree(Activity activity, Uri treeUri, String targetPath) {
        String volume = treeVolumeId(treeUri);
        if (volume == null || "primary".equalsIgnoreCase(volume)) {
            return false;
        }
        if (!TextUtils.isEmpty(targetPath)) {
            // When a target is given, only the target's mount folder name counts, compared without
            // regard to case.
            return volume.equalsIgnoreCase(new File(targetPath).getName());
        }
        for (FolderScope scope : MimeTypes.getStorageVolumes(activity)) {
            // The id must match the mount folder name of a listed entry for which
            // isExternalStorage holds.
            if (scope.isExternalStorage() && volume.equalsIgnoreCase(new File(scope.getPath()).getName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * The chosen tree and the storage it was asked for, for error reports.
     */
    public static String describeTreeUri(Uri treeUri, String targetPath) {
        // treeVolumeId may return null, which shows as volume=null.
        return "tree=" + treeUri + ", volume=" + treeVolumeId(treeUri) + ", target=" + targetPath;
    }

    /**
     * True when a storage volume other than the primary storage (an SD card) is mounted.
     */
    public static boolean hasExternalStorage(Activity activity) {
        for (FolderScope scope : MimeTypes.getStorageVolumes(activity)) {
            if (scope.isExternalStorage()) {
                return true;
            }
        }
        return false;
    }

    // ---- screen and theme ----

    public static float getScreenWidthDp(Activity activity) {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        // Pixels divided by density give dp; for example, 1080 px at density 2.625 is about 411
        // dp.
        return metrics.widthPixels / metrics.density;
    }

    /**
     * How many grid cells fit across the screen (at least 2).
     */
    public static int getGridColumnCount(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // For example, 1080 px at density 2.625 gives 411 dp after truncation, and 411 / 110 = 3
        // columns; a screen narrower than 220 dp gives 0 or 1, which is raised to 2.
        int columns = (int) (metrics.widthPixels / metrics.density) / GRID_CELL_WIDTH_DP;
        return Math.max(2, columns);
    }

    public static boolean isDarkTheme() {
        // An unset preference means the light theme.
        return SFMApp.getInstance().getPreferenceStore().getBoolean(PREF_DARK_THEME, false);
    }

    public static int getAccentColor() {
        return getThemeColor(PREF_ACCENT_COLOR, androidx.appcompat.R.attr.colorAccent);
    }

    public static int getPrimaryColor() {
        return getThemeColor(PREF_PRIMARY_COLOR, androidx.appcompat.R.attr.colorPrimary);
    }

    /**
     * The colour chosen in the settings, else the attribute of the app theme chosen (light or dark).
     */
    private static int getThemeColor(String key, int attr) {
        SFMApp app = SFMApp.getInstance();
        TypedValue value = new TypedValue();
        int themeColor = 0;
        // A fresh theme built from the stored light or dark choice, not the caller's, so the
        // result is the same from any context.
        Resources.Theme theme = app.getResources().newTheme();
        theme.applyStyle(isDarkTheme() ? R.style.AppTheme_Dark : R.style.AppTheme, true);
        if (theme.resolveAttribute(attr, value, true)) {
            // A resource id means the attribute points to a colour resource, which is then looked
            // up; otherwise the attribute holds the colour value itself. An unresolved attribute
            // leaves 0.
            themeColor = value.resourceId != 0 ? app.getResources().getColor(value.resourceId) : value.data;
        }
        // A colour stored under the key takes precedence; the theme colour is only the default.
        return app.getPreferenceStore().getInt(key, themeColor);
    }

    // ---- dialogs and toasts ----

    /**
     * A dialog with the message and an OK button; nothing when the activity is gone.
     */
    public static void showSimpleDialog(Activity activity, String message) {
        showDialog(activity, null, message);
    }

    /**
     * A dialog with a title, the message and an OK button; nothing when the activity is gone.
     */
    public static void showDialog(Activity activity, String title, String message) {
        // A null or finishing activity shows nothing, so no dialog is attached to a window that is
        // going away.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null);
        // A null or empty title leaves the dialog without a title.
        if (!TextUtils.isEmpty(title)) {
            builder.setTitle(title);
        }
        builder.show();
    }

    /**
     * A long toast with the message.
     */
    public static void showMessage(Context context, String message) {
        // A null context shows no toast.
        if (context == null) {
            return;
        }
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    /**
     * An indeterminate "please wait" dialog that the caller dismisses when the work is done.
     */
    public static MaterialDialog showProgressDialog(Activity activity) {
        // Back presses and taps outside cannot close it, so it stays until the caller dismisses
        // it; indeterminate progress needs no maximum, hence the 0.
        return new MaterialDialog.Builder(activity)
                .content(R.string.please_wait)
                .progress(true, 0)
                .cancelable(false)
                .show();
    }
}
