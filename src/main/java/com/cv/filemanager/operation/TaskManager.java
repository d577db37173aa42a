/*
 * Keeps a process-wide registry of background operations keyed by int id, reached through static
 * methods. The code running an operation and the dialog showing it share only the id: an operation
 * is registered under it, and the dialog looks it up with get. BaseTask holds the fields for name,
 * end state and cancel that every Task reports. confirmDelete turns list positions into files and
 * asks the user. It then closes the selection mode and hands the files to delete, which starts the
 * service and opens the dialog with the returned id.
 */
package com.cv.filemanager.operation;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.cv.filemanager.R;
import com.cv.filemanager.browser.FileBrowserFragment;
import com.cv.filemanager.database.SFile;
import com.cv.filemanager.dialogs.ProgressDialogFragment;
import com.cv.filemanager.filemanager.AbstractFileSystem;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the file operations that run in the background (copies, moves, deletes, downloads) under
 * their ids, so a progress dialog can follow and cancel them; and starts the delete of files chosen
 * in the browser. The app's one instance is {@code SFMApp.getTaskManager()}.
 */
public class TaskManager {

    /**
     * A background operation as a progress dialog sees it.
     */
    public interface Task {
        /** Title of the dialog, e.g. "Copying". */
        String getTitle();

        /** Name of the file being worked on, or null. */
        String getCurrentName();

        /** Done part in percent, 0 to 100. */
        int getProgress();

        boolean isFinished();

        boolean isSuccess();

        boolean isCancelled();

        /** Why the operation failed, or null. */
        String getErrorMessage();

        /** Asks the operation to stop at its next step. */
        void cancel();
    }

    /**
     * The name worked on, the end state and the cancel flag, kept the same way by every operation.
     */
    public abstract static class BaseTask implements Task {
        /**
         * Volatile so that values written on the working thread are seen by another thread polling
         * the getters, with no lock. Each field is written on its own, so a reader that sees
         * finished set is sure to see success only if success was written first.
         */
        public volatile String currentName;
        public volatile boolean cancelled;
        public volatile boolean finished;
        public volatile boolean success;
        public volatile String errorMessage;

        @Override
        public String getCurrentName() {
            return currentName;
        }

        @Override
        public boolean isFinished() {
            return finished;
        }

        @Override
        public boolean isSuccess() {
            return success;
        }

        @Override
        public boolean isCancelled() {
            return cancelled;
        }

        @Override
        public String getErrorMessage() {
            return errorMessage;
        }

        @Override
        public void cancel() {
            // Only sets the flag. The operation stops when it next checks isCancelled, so the step
            // already under way still completes.
            cancelled = true;
        }
    }

    /**
     * A ConcurrentHashMap because register, get and remove may come from different threads.
     * Registering an id already in use replaces the earlier task.
     */
    private static final Map<Integer, Task> TASKS = new ConcurrentHashMap<>();

    public static void register(int id, Task task) {
        TASKS.put(id, task);
    }

    public static Task get(int id) {
        return TASKS.get(id);
    }

    public static void remove(int id) {
        TASKS.remove(id);
    }

    /**
     * Deletes the files at the given positions of the list (the row menu's delete passes the row's
     * position, the selection bar every selected one), after the user confirms. The delete runs in
     * DeleteIntentService with a progress dialog; the list drops each row once its file is gone.
     */
    public void confirmDelete(ArrayList<SFile> files, final FileBrowserFragment fragment,
                        ArrayList<Integer> positions) {
        // pick drops null and out-of-range positions, so positions left over after the list
        // changed cannot throw. When nothing is left, no dialog opens.
        final ArrayList<SFile> selected = pick(files, positions);
        if (selected.isEmpty()) {
            return;
        }
        final FragmentActivity activity = fragment.getActivity();
        if (activity == null) {
            return;
        }
        // A single file is named in the question. Several files give only the count, e.g. three
        // files give the many-files text with 3.
        String question = selected.size() == 1
                ? activity.getString(R.string.delete_confirm_one, selected.get(0).getName())
                : activity.getString(R.string.delete_confirm_many, selected.size());
        new MaterialDialog.Builder(activity)
                .title(R.string.delete_title)
                .content(question)
                .positiveText(R.string.delete_action)
                .negativeText(R.string.cancel_action)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        // Closes the selection bar, if one is open, before the delete starts.
                        if (fragment.actionMode != null) {
                            fragment.actionMode.finish();
                        }
                        // The storage is read when the user confirms, while the files are the ones
                        // picked before the dialog opened.
                        delete(activity, fragment.getCurrentState(), selected);
                    }
                })
                .show();
    }

    /**
     * Starts the delete of the files of the storage and shows its progress dialog. Returns the
     * operation's id.
     */
    public int delete(FragmentActivity activity, AbstractFileSystem fileSystem, ArrayList<SFile> files) {
        int id = DeleteIntentService.start(activity, fileSystem, files);
        ProgressDialogFragment.newInstance(activity.getSupportFragmentManager(), id)
                .show(activity.getSupportFragmentManager(), ProgressDialogFragment.class.getName());
        return id;
    }

    /**
     * The files at the positions; positions outside the list are left out.
     */
    static ArrayList<SFile> pick(ArrayList<SFile> files, ArrayList<Integer> positions) {
        ArrayList<SFile> result = new ArrayList<>();
        if (files == null || positions == null) {
            return result;
        }
        for (Integer p : positions) {
            // Example: with 3 files and positions [2, 5, -1, 0], the result is files 2 and 0, in
            // that order. A position given twice adds its file twice.
            if (p != null && p >= 0 && p < files.size()) {
                result.add(files.get(p));
            }
        }
        return result;
    }

}
