/*
 * Progress dialog for a TaskManager task. Each poll reads the task by id and refreshes the title,
 * the current name and the percentage. When the task finishes, the dialog removes it from
 * TaskManager, reports success or the error unless the task was cancelled, and closes itself.
 */
package com.cv.filemanager.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.afollestad.materialdialogs.MaterialDialog;
import com.cv.filemanager.R;
import com.cv.filemanager.filemanager.StorageDialogs;
import com.cv.filemanager.operation.TaskManager;

/**
 * Shows the progress of a background file operation registered in {@link TaskManager} under an
 * id (a copy, a move, a delete, a download): the file being worked on and the done percentage,
 * with a button that cancels it. It closes itself when the operation ends, and tells when it
 * failed.
 */
public class ProgressDialogFragment extends PollingProgressDialog {

    /**
     * The dialog already shown for the id, else a new one.
     */
    public static ProgressDialogFragment newInstance(FragmentManager fm, int id) {
        // The tag has no id; forId reuses the shown dialog only when its argument id matches.
        return forId(fm, ProgressDialogFragment.class.getName(), id, new ProgressDialogFragment());
    }

    public int getTaskId() {
        return getOperationId();
    }

    private TaskManager.Task getTask() {
        return TaskManager.get(getTaskId());
    }

    @Override
    protected boolean refresh() {
        TaskManager.Task task = getTask();
        if (task == null) {
            // the operation is not registered yet (a download being set up): look again
            return true;
        }
        // Checked before the progress, so the last state is handled once and polling ends.
        if (task.isFinished()) {
            onFinished(task);
            return false;
        }
        // Read on every poll, so the title follows any change in the task's title.
        dialog.setTitle(task.getTitle());
        showProgress(task.getProgress(), task.getCurrentName());
        return true;
    }

    @Override
    protected void cancelOperation(MaterialDialog d) {
        TaskManager.Task current = getTask();
        if (current != null) {
            current.cancel();
        }
        // Shown at once, since the task ends only at its next step.
        d.setContent(R.string.cancelling);
    }

    private void onFinished(TaskManager.Task task) {
        // Removed before reporting, so a finished task is never reported twice.
        TaskManager.remove(getTaskId());
        FragmentActivity activity = getActivity();
        // A cancelled task ends without a success or failure message.
        if (activity != null && !task.isCancelled()) {
            if (task.isSuccess()) {
                StorageDialogs.showSuccess(activity, getString(R.string.operation_done), null);
            } else {
                String error = task.getErrorMessage();
                // An empty error text falls back to the generic failure string.
                new MaterialDialog.Builder(activity)
                        .title(task.getTitle())
                        .content(TextUtils.isEmpty(error) ? getString(R.string.failed) : error)
                        .positiveText(R.string.ok)
                        .show();
            }
        }
        // Always closes, even when no activity was attached to report in.
        dismissAllowingStateLoss();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        TaskManager.Task task = getTask();
        // The task may not be registered yet when the dialog is created; the wait text stands in
        // until the first poll sets the real title.
        return buildDialog(task != null ? task.getTitle() : getString(R.string.please_wait));
    }
}
