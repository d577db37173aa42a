package com.cv.filemanager.files;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;

import androidx.documentfile.provider.DocumentFile;

import com.afollestad.materialdialogs.MaterialDialog;
import com.cv.filemanager.R;
import com.cv.filemanager.activities.MainActivity;
import com.cv.filemanager.filemanager.FileDialogs;
import com.cv.filemanager.filemanager.FileTypeResolver;
import com.cv.filemanager.filemanager.ErrorReporter;
import com.cv.filemanager.filemanager.PathWrapper;
import com.cv.filemanager.filemanager.ResourceUtils;
import com.cv.filemanager.filemanager.StorageDialogs;
import com.cv.filemanager.filemanager.UriPathResolver;
import com.cv.filemanager.utils.FileManagerUtils;
import com.cv.filemanager.utils.KeyValueStore;
import com.cv.filemanager.utils.SFMApp;
import com.cv.filemanager.view.icons.AudioFiles;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FileOpener {

    public static void openFile(File file, MainActivity activity) {
        // The path is written to the history table before any routing, so it is recorded even when
        // no app ends up opening the file.
        new KeyValueStore(activity, "KEY_VALUE_PAIR_DB").addValue(file.getPath(), KeyValueStore.HISTORY_TABLE);
        // if it is a compressed archive
        if (file.getName().toLowerCase().endsWith(".zip")
                || file.getName().toLowerCase().endsWith(".jar")
                || file.getName().toLowerCase().endsWith(".rar")
                || file.getName().toLowerCase().endsWith(".tar")
                || file.getName().toLowerCase().endsWith(".7z")
                || file.getName().toLowerCase().endsWith(".tar.gz")) {

            FileDialogs.showOpenConfirmDialog(Uri.fromFile(file), activity);

        } else if (file.getName().toLowerCase().endsWith(".apk")) {
            FileDialogs.showApkOptionsDialog(Uri.fromFile(file), activity);
        } else if (AudioFiles.isAudioFile(file
                .getPath())) {
            // Audio gets a wildcard audio type and its own try. Any exception from startActivity
            // falls back to openWithViewer, which uses the suffix table and then the resolver.
            Intent audioOpenIntent = new Intent();
            audioOpenIntent.setAction(android.content.Intent.ACTION_VIEW);
            setIntentData(audioOpenIntent, file, "audio/*");
            try {
                activity.startActivity(audioOpenIntent);
            } catch (Exception e) {
                openWithViewer(file, activity, false);
            }
        } else {
            // openWithViewer catches failures around startActivity itself, so this catch only sees
            // exceptions thrown while it builds the intent.
            try {
                openWithViewer(file, activity, false);
            } catch (Exception e) {
                FileManagerUtils.showMessage(activity, activity.getString(R.string.no_suitable_app_installed));
                // try to open as dialog
                showOpenAsDialog(file, activity);
            }
        }
    }

    public static void openWithViewer(File file, Context context, boolean showChooser) {

        // The intent stays null unless one of the two lookups below yields a usable type.
        Intent intent = null;
        // 1. normal way

        String mime = getMimeType(file);
        // getMimeType returns null for suffixes it does not list: "a.docx" gives
        // "application/msword", while "a.mkv" gives null and moves on to the resolver.
        if (!TextUtils.isEmpty(mime)) {
            intent = new Intent(android.content.Intent.ACTION_VIEW);
            setIntentData(intent, file, mime);
        }

        if (intent == null) {
            // 2. smarter way
            String contentType = FileTypeResolver.getInstance().getMimeType(
                    file.getPath());

            if (contentType != null && contentType.trim().length() != 0
                    && !(contentType.equals("*/*"))) {
                intent = new Intent("android.intent.action.VIEW");
                setIntentData(intent, file, contentType);
                // showChooser is honoured only on this second route. An intent built from the
                // suffix table is never wrapped in a chooser.
                if (showChooser) {
                    intent = Intent.createChooser(intent, context.getResources()
                            .getString(R.string.open_with));

                }
            }
        }

        if (intent != null) {
            try {
                // An intent that no activity resolves is turned into ActivityNotFoundException, so
                // it takes the same fallback as a failed start.
                if (intent.resolveActivity(SFMApp.getInstance()
                        .getPackageManager()) == null) {
                    throw new ActivityNotFoundException();
                }
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {

                // Posts the no-app message on the default EventBus as a PathWrapper, then offers
                // the open-as dialog for the same file.
                EventBus.getDefault().post(
                        new PathWrapper(ResourceUtils.getString(R.string.no_suitable_app_installed)));
                showOpenAsDialog(file, context);
            } catch (Exception e) {
                // Any other failure is passed to ErrorReporter first, then handled like the case
                // with no handler.
                ErrorReporter.getErrorMessage(e);
                EventBus.getDefault().post(
                        new PathWrapper(ResourceUtils.getString(R.string.no_suitable_app_installed)));
                showOpenAsDialog(file, context);
            }
        } else {
            // Neither lookup found a type, so the user picks one.
            showOpenAsDialog(file, context);
        }
    }

    public static void showOpenAsDialog(final File file, final Context context) {

        // The dialog reports a position, and categories.get(i) turns it back into a category, so
        // this list's order decides which type each row opens. Rows show the labels from
        // FileCategory.toString.
        final List<FileCategory> categories = new ArrayList<FileCategory>();
        categories.add(FileCategory.TEXT);
        categories.add(FileCategory.IMAGE);
        categories.add(FileCategory.VIDEO);
        categories.add(FileCategory.AUDIO);
        categories.add(FileCategory.OTHER);

        new MaterialDialog.Builder(context).title(

                R.string.open_as).items(categories)
                .itemsCallback(

                        new MaterialDialog.ListCallback() {
                            @Override
                            public void onSelection(MaterialDialog materialDialog,
                                                          View view, int i, CharSequence charSequence) {

                                try {
                                    FileCategory category = categories.get(i);
                                    Intent openAsIntent = new Intent(
                                            android.content.Intent.ACTION_VIEW);

                                    switch (category) {
                                        case TEXT:
                                            setIntentData(openAsIntent, file, "text/*");
                                            break;
                                        case IMAGE:
                                            setIntentData(openAsIntent, file, "image/*");
                                            break;
                                        case VIDEO:
                                            setIntentData(openAsIntent, file, "video/*");
                                            break;
                                        case AUDIO:
                                            setIntentData(openAsIntent, file, "audio/*");
                                            break;
                                        case OTHER:
                                            setIntentData(openAsIntent, file, "*/*");
                                            break;
                                    }

                                    try {

                                        Intent openAsIntentCh = Intent.createChooser(openAsIntent,
                                                ResourceUtils.getString(R.string.open_as_chooser));

                                        // Whether any app can open the file is checked on the
                                        // plain intent, not on the chooser wrapper. If nothing
                                        // resolves, the message is posted and no activity starts.
                                        if (openAsIntent.resolveActivity(context.getPackageManager()) != null) {
                                            context.startActivity(openAsIntentCh);
                                        } else {

                                            EventBus.getDefault().post(
                                                    new PathWrapper(ResourceUtils
                                                            .getString(R.string.no_suitable_app_installed)));
                                        }

                                    } catch (Exception e) {

                                        EventBus.getDefault().post(
                                                new PathWrapper(ResourceUtils
                                                        .getString(R.string.no_suitable_app_installed)));
                                    }

                                } catch (Exception mE) {
                                    // Failures outside the inner try, such as in setIntentData or
                                    // the switch, are only logged through ErrorReporter, and the
                                    // dialog closes with no message.
                                    ErrorReporter.getErrorMessage(mE);
                                }
                            }
                        }).negativeText(R.string.cancel).show();
    }

    /**
     * Case-insensitive suffix match: "Report.PDF" with ".pdf" gives true. Any exception, such as a
     * null extension, gives false instead of propagating.
     */
    public static boolean hasExtension(File file, String extension) {
        try {
            if (file.getName().toLowerCase().endsWith(extension.toLowerCase())) {
                return true;
            }
            return false;

        } catch (Exception e) {
            return false;
        }

    }

    public static void openUri(Uri uri, MainActivity mainActivity) {

        // Tries to turn the uri into a filesystem path, so it can use the FileProvider route and
        // the suffix table.
        String filePathFromUri = UriPathResolver.getPathFromUri(mainActivity.getApplicationContext(), uri);

        // A readable path that exists on disk takes the File route. Anything else is tried as a
        // document.
        if (!TextUtils.isEmpty(filePathFromUri) && new File(filePathFromUri).exists()) {
            openWithViewer(new File(filePathFromUri), mainActivity, false);
        } else {
            // No usable path, so the uri is wrapped as a single document and opened through its
            // provider-reported type.
            try {

                // a single document file for the uri (androidx.documentfile's public factory)
                DocumentFile document = DocumentFile.fromSingleUri(SFMApp.getInstance(), uri);

                if (document != null) {
                    openWithViewer(document, mainActivity, false);
                    return;
                }

                // fromSingleUri returned null, so the uri is reported as unsupported in a
                // snackbar.
                StorageDialogs.showInfoSnackbar(
                        mainActivity, ResourceUtils.getString(R.string.unsupported_uri), uri.toString());

            } catch (Exception e) {
                // Any exception while wrapping or opening the document ends in the same
                // unsupported-uri snackbar.
                StorageDialogs.showInfoSnackbar(
                        mainActivity, ResourceUtils.getString(R.string.unsupported_uri), uri.toString());
            }
        }

    }

    /**
     * Uses the same suffix rules as the File version, applied to the document's name. There is no
     * audio branch here.
     */
    public static void openFile(DocumentFile document, MainActivity activity) {

        // if it is a compressed archive
        if (document.getName().toLowerCase().endsWith(".zip")
                || document.getName().toLowerCase().endsWith(".jar")
                || document.getName().toLowerCase().endsWith(".rar")
                || document.getName().toLowerCase().endsWith(".tar")
                || document.getName().toLowerCase().endsWith(".7z")
                || document.getName().toLowerCase().endsWith(".tar.gz")) {

            // Unlike the File overload, nothing is written to history here, and the dialogs
            // receive the document's own uri.
            FileDialogs.showOpenConfirmDialog(document.getUri(), activity);

        } else if (document.getName().toLowerCase().endsWith(".apk")) {
            FileDialogs.showApkOptionsDialog(document.getUri(), activity);
        } else {
            // openWithViewer(DocumentFile) catches only ActivityNotFoundException, so other start
            // failures land here and lead to the message and the open-as dialog.
            try {
                openWithViewer(document, activity, false);
            } catch (Exception e) {
                FileManagerUtils.showMessage(activity, activity.getResources()
                        .getString(R.string.no_suitable_app_for_document));
                // try to open as dialog
                showOpenAsDialog(document, activity);
            }
        }
    }

    public static void openWithViewer(DocumentFile document, Context context, boolean showChooser) {

        // The read grant goes on this inner intent before any chooser wrap. That lets the
        // receiving app read the content uri.
        Intent intent = new Intent();
        intent.setAction(android.content.Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); /*Grant read permission so that other app can read file*/
        String contentType = document.getType();
        if (contentType != null && contentType.trim().length() != 0
                && !(contentType.equals("*/*"))) {
            intent.setDataAndType(document.getUri(), contentType);
            // With showChooser, the started intent is the chooser and the grant stays on the
            // intent it wraps.
            if (showChooser) {
                intent = Intent.createChooser(intent, context.getResources()
                        .getString(R.string.open_with));
            }

            try {
                // Only ActivityNotFoundException is handled here. Other exceptions propagate to
                // the caller.
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
                FileManagerUtils.showMessage(context, context.getResources().getString(R.string.no_suitable_app_installed));
                showOpenAsDialog(document, context);
            }
        } else {
            showOpenAsDialog(document, context);
        }

    }

    public static void showOpenAsDialog(final DocumentFile document, final Context context) {


        // Same category list and index mapping as the File version. Here the document uri is set
        // directly, and no read-grant flag is added to openAsIntent.
        final List<FileCategory> categories = new ArrayList<FileCategory>();
        categories.add(FileCategory.TEXT);
        categories.add(FileCategory.IMAGE);
        categories.add(FileCategory.VIDEO);
        categories.add(FileCategory.AUDIO);
        categories.add(FileCategory.OTHER);

        new MaterialDialog.Builder(context).title(

                R.string.open_as).items(categories)
                .itemsCallback(

                        new MaterialDialog.ListCallback() {
                            @Override
                            public void onSelection(MaterialDialog materialDialog,
                                                          View view, int i, CharSequence charSequence) {

                                try {
                                    FileCategory category = categories.get(i);
                                    Uri uri = document.getUri();
                                    Intent openAsIntent = new Intent(
                                            android.content.Intent.ACTION_VIEW);

                                    switch (category) {
                                        case TEXT:
                                            openAsIntent.setDataAndType(uri, "text/*");
                                            break;
                                        case IMAGE:
                                            openAsIntent.setDataAndType(uri, "image/*");
                                            break;
                                        case VIDEO:
                                            openAsIntent.setDataAndType(uri, "video/*");
                                            break;
                                        case AUDIO:
                                            openAsIntent.setDataAndType(uri, "audio/*");
                                            break;
                                        case OTHER:
                                            openAsIntent.setDataAndType(uri, "*/*");
                                            break;
                                    }

                                    try {

                                        Intent openAsIntentCh = Intent.createChooser(openAsIntent,
                                                ResourceUtils.getString(R.string.open_as_chooser));

                                        // Resolvability is again tested on the plain intent. If no
                                        // app matches the chosen wildcard type, the no-app message
                                        // is posted instead.
                                        if (openAsIntent.resolveActivity(context.getPackageManager()) != null) {
                                            context.startActivity(openAsIntentCh);
                                        } else {
                                            EventBus.getDefault().post(
                                                    new PathWrapper(ResourceUtils
                                                            .getString(R.string.no_suitable_app_installed)));
                                        }

                                    } catch (Exception e) {

                                        EventBus.getDefault().post(
                                                new PathWrapper(ResourceUtils
                                                        .getString(R.string.no_suitable_app_installed)));
                                    }

                                } catch (Exception mE) {
                                    // Errors outside the inner try are only logged, and the dialog
                                    // closes with no message.
                                    ErrorReporter.getErrorMessage(mE);
                                }
                            }
                        }).negativeText(R.string.cancel).show();
    }


    /**
     * Set data and type to intent.
     *
     * @param intent   intent.
     * @param file     file.
     * @param mimeType mime type.
     */
    public static void setIntentData(Intent intent, File file, String mimeType) {

        try {
            // If this fails, the intent is left without data or type, and the caller still goes on
            // to use it.
            // content:// uri through the app's FileProvider, readable by the receiving app
            intent.setDataAndType(FileProviderUtils.getUriForPath(file.getPath(), SFMApp.getInstance()), mimeType);
            // The grant flag is added only when the FileProvider uri was built. After a failure
            // the intent has neither flag nor data.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } catch (Exception e) {
            // The exception is logged and an unsupported-type message is posted on the EventBus,
            // but the caller is not told that it failed.
            ErrorReporter.getErrorMessage(e);
            // The posted message is the only sign of failure, so openWithViewer may still try to
            // start an intent with no data.
            EventBus.getDefault().post(new PathWrapper(ResourceUtils.getString(R.string.unsupported_mime_type)));
        }

    }

    /**
     * Fixed table of suffixes checked in order, and the first match wins. Newer Office suffixes
     * share the older types, so ".docx" gives "application/msword".
     */
    public static String getMimeType(File file) {

        // Stays null for any suffix not listed, which sends openWithViewer to FileTypeResolver.
        String type = null;
        if (hasExtension(file, ".doc") || hasExtension(file, ".docx")) {
            // Word document
            type = "application/msword";
        } else if (hasExtension(file, ".pdf")) {
            // PDF file
            type = "application/pdf";
        } else if (hasExtension(file, ".ppt") || hasExtension(file, ".pptx")) {
            // Powerpoint file
            type = "application/vnd.ms-powerpoint";
        } else if (hasExtension(file, ".xls") || hasExtension(file, ".xlsx")) {
            // Excel file
            type = "application/vnd.ms-excel";
        } else if (hasExtension(file, ".rtf")) {
            // RTF file
            type = "application/rtf";
        } else if (hasExtension(file, ".wav")) {
            // WAV audio file
            type = "audio/x-wav";
        } else if (hasExtension(file, ".gif")) {
            // GIF file
            type = "image/gif";
        } else if (hasExtension(file, ".jpg") || hasExtension(file, ".jpeg")) {
            // JPG file
            type = "image/jpeg";
        } else if (hasExtension(file, ".png")) {
            // PNG file
            type = "image/png";
        } else if (hasExtension(file, ".txt")) {
            // Text file
            type = "text/plain";
        } else if (hasExtension(file, ".mpg") || hasExtension(file, ".mpeg")
                || hasExtension(file, ".mpe") || hasExtension(file, ".mp4")
                || hasExtension(file, ".avi")) {
            // Video files
            type = "video/*";
        }

        return type;

    }

}
