/*
 * Builds the selection bar's action list, the bookmark option and rename dialogs and the SMB help
 * dialog with MaterialDialogs, and sends files out through a share chooser. The list dialogs tell
 * their actions apart only by the tapped position, so each callback's branches follow the order in
 * which the items were added. Bookmark changes go through BookmarkManager and are followed by a
 * drawer refresh, so the drawer shows them at once; deletion is handed to the app's task manager.
 */
package com.cv.filemanager.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.NonNull;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.cv.filemanager.R;
import com.cv.filemanager.files.FileProviderUtils;
import com.cv.filemanager.activities.MainActivity;
import com.cv.filemanager.browser.FileBrowserFragment;
import com.cv.filemanager.database.Bookmarks;
import com.cv.filemanager.database.SFile;
import com.cv.filemanager.filemanager.BookmarkManager;
import com.cv.filemanager.filemanager.StorageDialogs;

import java.util.ArrayList;

/**
 * Dialogs and intents around chosen files: the selection bar's further actions (delete, copy the
 * paths, bookmark a folder), sharing, a drawer bookmark's options and the SMB connection help.
 * The browser holds the app's instance ({@code SFMApp.getFileDialogUtils()}).
 */
public class FileDialogUtils {

    /**
     * Shares the files behind the uris with the app the user picks: one file as a single stream,
     * several as a multiple send.
     */
    public void shareUris(ArrayList<Uri> uris, MainActivity activity) {
        // A null or empty list shows nothing.
        if (uris == null || uris.isEmpty()) {
            return;
        }
        // file:// uris go out as the FileProvider's content:// uris, readable by the receiving app
        for (int i = 0; i < uris.size(); i++) {
            // The caller's list is changed in place; afterwards its entries are the converted
            // uris.
            uris.set(i, FileProviderUtils.toContentUri(uris.get(i), activity));
        }
        Intent intent;
        // One uri goes as a single EXTRA_STREAM with ACTION_SEND; two or more go as an array list
        // with ACTION_SEND_MULTIPLE.
        if (uris.size() == 1) {
            intent = new Intent(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
        } else {
            intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        }
        // The wildcard type lets any app that accepts files be offered, whatever mix of types was
        // chosen.
        intent.setType("*/*");
        // The read grant lets the chosen app open the content uris without a storage permission of
        // its own.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.share_via)));
        } catch (ActivityNotFoundException e) {
            // When no activity can take the chooser, the user gets an error dialog instead of an
            // uncaught exception.
            StorageDialogs.showError(activity, activity.getString(R.string.no_app_to_share), null);
        }
    }

    /**
     * The selection bar's further actions for the files at the positions of the list: delete
     * them, copy their paths to the clipboard, and bookmark a single selected folder.
     */
    public void open(final ArrayList<SFile> files, final FileBrowserFragment fragment,
                     final ArrayList<Integer> positions) {
        final MainActivity activity = fragment.getMainActivity();
        final ArrayList<SFile> selected = new ArrayList<>();
        // Positions that are null or outside the list are dropped. For example, positions [0, 5]
        // on a three-file list select only the first file.
        for (Integer p : positions) {
            if (p != null && p >= 0 && p < files.size()) {
                selected.add(files.get(p));
            }
        }
        // Without an activity or at least one valid file, no dialog is shown.
        if (activity == null || selected.isEmpty()) {
            return;
        }
        // Bookmarking is offered only when exactly one folder is selected, so the third item
        // exists only then.
        final boolean oneFolder = selected.size() == 1 && selected.get(0).isDirectory();
        ArrayList<String> items = new ArrayList<>();
        items.add(activity.getString(R.string.delete_action));
        items.add(activity.getString(R.string.copy_path));
        if (oneFolder) {
            items.add(activity.getString(R.string.add_bookmark));
        }
        new MaterialDialog.Builder(activity)
                .items(items)
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, View itemView, int position, CharSequence text) {
                        // Positions follow the order in which the items were added: 0 is delete, 1
                        // is copy path, and anything else is the bookmark item, which exists only
                        // for a single folder.
                        if (position == 0) {
                            // Deletion gets the whole list and the raw positions, not the filtered
                            // selection; the task manager asks for confirmation before deleting.
                            SFMApp.getInstance().getTaskManager().confirmDelete(files, fragment, positions);
                        } else if (position == 1) {
                            copyPaths(activity, selected);
                        } else {
                            BookmarkManager.saveBookmark(BookmarkManager.bookmarkFromFile(
                                    fragment.getCurrentState(), selected.get(0)), activity);
                            // Refreshed after saving so the new bookmark appears in the drawer.
                            activity.drawerController.refreshDrawerItems();
                        }
                    }
                })
                .show();
    }

    /**
     * Puts the paths of the files on the clipboard, one a line.
     */
    static void copyPaths(MainActivity activity, ArrayList<SFile> files) {
        // Paths keep the selection order and are joined with newlines, so /a and /b become two
        // lines.
        ArrayList<String> paths = new ArrayList<>();
        for (SFile f : files) {
            paths.add(f.getPath());
        }
        // The confirmation appears only when the drawer controller reports that the copy
        // succeeded.
        if (activity.drawerController.copyToClipboard(activity, TextUtils.join("\n", paths))) {
            StorageDialogs.showMessage(activity, activity.getString(R.string.copied_clipboard), null);
        }
    }

    /**
     * A drawer bookmark's options: open it, rename it, remove it.
     */
    public static void showBookmarkOptions(final MainActivity activity, final Bookmarks bookmark) {
        // A null bookmark name shows an empty title.
        new MaterialDialog.Builder(activity)
                .title(bookmark.name == null ? "" : bookmark.name)
                .items(activity.getString(R.string.open_bookmark), activity.getString(R.string.rename),
                        activity.getString(R.string.remove_bookmark))
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, View itemView, int position, CharSequence text) {
                        // 0 opens, 1 renames and 2 removes, matching the order of the three items.
                        if (position == 0) {
                            activity.drawerController.openBookmark(bookmark);
                        } else if (position == 1) {
                            showRenameBookmark(activity, bookmark);
                        } else {
                            BookmarkManager.removeBookmark(activity, bookmark);
                            activity.drawerController.refreshDrawerItems();
                        }
                    }
                })
                .show();
    }

    private static void showRenameBookmark(final MainActivity activity, final Bookmarks bookmark) {
        new MaterialDialog.Builder(activity)
                .title(R.string.rename)
                .input(null, bookmark.name, false, new MaterialDialog.InputCallback() {
                    @Override
                    public void onInput(@NonNull MaterialDialog dialog, CharSequence input) {
                        // The input is trimmed before it is stored; then the bookmark is updated
                        // and the drawer redrawn.
                        bookmark.name = input.toString().trim();
                        BookmarkManager.updateBookmark(activity, bookmark);
                        activity.drawerController.refreshDrawerItems();
                    }
                })
                .negativeText(R.string.cancel_action)
                .show();
    }

    /**
     * Help for an SMB connection that fails: what the fields mean and what to check.
     */
    public static void showErrorDialog(Context context) {
        new MaterialDialog.Builder(context)
                .title(R.string.smb_help_title)
                .content(R.string.smb_help_message)
                .positiveText(R.string.ok)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        // OK only dismisses the dialog.
                        dialog.dismiss();
                    }
                })
                .show();
    }
}
