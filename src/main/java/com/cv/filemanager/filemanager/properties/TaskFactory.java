/*
 * Builds the properties dialogs for a multi-file selection or a single file. Each dialog fills a
 * PropertyAdapter with rows and shows itself. Sizes that need work start an asynchronous
 * computation. On the UI thread, that computation replaces the loading text of the size row and
 * appends a row with the child count. The static sizeTask holds the running computation so that a
 * dialog's cancel listener can stop it.
 */
package com.cv.filemanager.filemanager.properties;

import android.content.Context;
import android.content.DialogInterface;
import android.text.format.Formatter;

import bolts.Continuation;
import bolts.Task;
import bolts.TaskCompletionSource;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.cv.filemanager.R;
import com.cv.filemanager.database.ProBean;
import com.cv.filemanager.database.SFile;
import com.cv.filemanager.filemanager.AbstractFileSystem;
import com.cv.filemanager.filemanager.FileTasks;
import com.cv.filemanager.utils.FileManagerUtils;
import com.cv.filemanager.utils.SFMApp;

import java.util.ArrayList;
import java.util.List;

public class TaskFactory {

    /**
     * Holds only the latest computation. Each show method clears it, and computeFolderSize
     * replaces it. Cancel listeners read this field when the dialog is cancelled.
     */
    static TaskCompletionSource<SFile> sizeTask;

    public static void showSelectionInfo(final Context context, final AbstractFileSystem afs,
                                         List<SFile> files) {
        // Cleared so that a cancel before the computation starts finds null and does nothing.
        sizeTask = null;

        List<ProBean> items = new ArrayList<ProBean>();
        final PropertyAdapter adapter = new PropertyAdapter(context, items);

        MaterialDialog.Builder builder = new MaterialDialog.Builder(context);
        builder.title(R.string.sea_properties);
        builder.cancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                try {
                    // Only a task that has not finished is cancelled. Any exception is swallowed
                    // so that cancelling never fails.
                    if (sizeTask != null && !sizeTask.getTask().isCompleted()) {
                        sizeTask.trySetCancelled();
                    }
                } catch (Exception e) {
                    // do nothing
                }
            }

        });
        // A null callback means tapping a row has no effect.
        builder.adapter(adapter, null);
        builder.positiveText(R.string.ok);
        builder.onPositive(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@androidx.annotation.NonNull MaterialDialog dialog, @androidx.annotation.NonNull DialogAction which) {
            }
        });

        ProBean item = new ProBean();
        item.setNameField(context.getString(R.string.selected));
        // For example, three selected entries give the value "3".
        item.setValueField(String.valueOf(files.size()));
        items.add(item);

        // The dialog is shown before the size row is added and the computation starts. It is
        // passed on so the continuation can check whether it was cancelled.
        final MaterialDialog pDialog = builder.show();

        item = new ProBean();
        item.setNameField(context.getString(R.string.size));
        item.setValueField(context.getString(R.string.cmnstr_loading));
        items.add(item);

        computeFolderSize(item, adapter, afs, files, pDialog);
    }

    public static void showProperties(final Context context, final AbstractFileSystem afs, SFile file) {
        sizeTask = null;

        List<ProBean> items = new ArrayList<ProBean>();
        final PropertyAdapter adapter = new PropertyAdapter(context, items);

        MaterialDialog.Builder builder = new MaterialDialog.Builder(context);
        builder.title(R.string.sea_properties);
        builder.cancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                try {
                    if (sizeTask != null && !sizeTask.getTask().isCompleted()) {
                        sizeTask.trySetCancelled();
                    }
                } catch (Exception e) {
                }
            }

        });
        builder.adapter(adapter, null);
        builder.positiveText(R.string.ok);
        builder.onPositive(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@androidx.annotation.NonNull MaterialDialog dialog, @androidx.annotation.NonNull DialogAction which) {
            }
        });

        ProBean item = new ProBean();
        item.setNameField(context.getString(R.string.name));
        item.setValueField(file.getName());
        items.add(item);

        item = new ProBean();
        item.setNameField(context.getString(R.string.path));
        item.setValueField(file.getPath());
        items.add(item);

        item = new ProBean();
        item.setNameField(context.getString(R.string.type));
        // Folders get a fixed label. Files get a MIME type looked up from the name.
        if (file.isDirectory()) {
            item.setValueField(context.getString(R.string.dfm_file_folder_name));
        } else {
            item.setValueField(FileManagerUtils.getMimeTypeOrDefault(file.getName()));
        }
        items.add(item);

        item = new ProBean();
        item.setNameField(context.getString(R.string.changed_prop));
        // Uses the file's own preformatted modification date.
        item.setValueField(file.getFormatedModLongDate());
        items.add(item);
        final MaterialDialog pDialog = builder.show();
        item = new ProBean();
        item.setNameField(context.getString(R.string.size));
        // A file's size is known right away, so no task starts and sizeTask stays null. A folder
        // is wrapped in a one-item list for the same computation that selections use.
        if (file.isFile()) {
            item.setValueField(file.getFormatedSize());
            items.add(item);
        } else {
            item.setValueField(context.getString(R.string.cmnstr_loading));
            items.add(item);
            List<SFile> files = new ArrayList<SFile>();
            files.add(file);
            computeFolderSize(item, adapter, afs, files, pDialog);
        }
    }

    public static void computeFolderSize(final ProBean listitem, final PropertyAdapter adapter,
                                         final AbstractFileSystem afs, List<SFile> files,
                                         final MaterialDialog dialog) {
        // Replaces the static task so that the cancel listener of the current dialog can reach it.
        sizeTask = FileTasks.computeFolderSize(afs, files);
        // continueWith runs whether the task succeeded, failed or was cancelled.
        // Task.UI_THREAD_EXECUTOR makes it safe to touch the adapter here.
        sizeTask.getTask().continueWith(new Continuation<SFile, Object>() {

            @Override
            public Object then(Task<SFile> t) {

                // When dialog.isCancelled() is true the result is dropped and no rows change.
                if (dialog.isCancelled()) {
                    return null;
                }
                SFile total = t.getResult();
                // The loading text is replaced in the same row object that is already in the
                // adapter's list.
                listitem.setValueField(Formatter.formatFileSize(SFMApp.getInstance(), total.getSize()));
                ProBean newItem = new ProBean();
                newItem.setNameField(SFMApp.getInstance().getString(R.string.contains));
                newItem.setValueField(String.valueOf(total.getChildCount()));
                adapter.addItem(newItem);
                // A single full refresh covers both the changed size row and the new contains row.
                adapter.notifyDataSetChanged();
                return null;
            }

        }, Task.UI_THREAD_EXECUTOR);
    }

}
