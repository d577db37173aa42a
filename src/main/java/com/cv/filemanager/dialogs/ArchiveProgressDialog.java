/*
 * Progress dialog for one compression task. Every poll of the base class looks the task up by id
 * in ArchiveIntentService's task map. It shows the current file and percentage while the task
 * runs. Once the task is finished, it removes the task from the map, reports an error that did not
 * come from a cancel, and closes itself.
 */
package com.cv.filemanager.dialogs;

import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import com.afollestad.materialdialogs.MaterialDialog;
import com.cv.filemanager.R;
import com.cv.filemanager.operation.ArchiveIntentService;

/**
 * Shows the progress of a compression ({@link ArchiveIntentService.ArchiveTask} registered under an
 * id): the file being added and the done percentage, with a button that cancels it. It closes
 * itself when the archive is written and tells when it failed.
 */
public class ArchiveProgressDialog extends PollingProgressDialog {

    /**
     * The dialog already shown for the id, else a new one.
     */
    public static ArchiveProgressDialog getInstance(FragmentManager fm, int id) {
        // The tag includes the id, so a dialog for another task is never reused for this one.
        return forId(fm, ArchiveProgressDialog.class.getName() + id, id, new ArchiveProgressDialog());
    }

    /**
     * Shows the dialog unless it is shown already; the tag is completed with the task's id.
     */
    public void showDialog(FragmentManager fm, String tag) {
        // Built from the caller's tag plus the id, matching the tag that getInstance looks up.
        show(fm, tag + getOperationId());
    }

    private ArchiveIntentService.ArchiveTask getTask() {
        return ArchiveIntentService.getTasks().get(getOperationId());
    }

    @Override
    protected boolean refresh() {
        ArchiveIntentService.ArchiveTask task = getTask();
        // The task is gone, for example already removed by another dialog; polling stops with no
        // message.
        if (task == null) {
            return false;
        }
        if (task.finished) {
            // Removed here, so a finished task is reported by one dialog only.
            ArchiveIntentService.getTasks().remove(getOperationId());
            // A cancel also ends with finished set, so the failure message needs the error and no
            // cancel; with no activity attached there is nothing to show it in.
            if (task.error != null && !task.cancelled && getActivity() != null) {
                new MaterialDialog.Builder(getActivity())
                        .title(R.string.compress_file_title)
                        .content(R.string.compress_failed)
                        .positiveText(R.string.ok_action)
                        .show();
            }
            dismissAllowingStateLoss();
            return false;
        }
        showProgress(task.getProgress(), task.currentFile);
        return true;
    }

    @Override
    protected void cancelOperation(MaterialDialog d) {
        ArchiveIntentService.ArchiveTask task = getTask();
        if (task != null) {
            // Only a flag: the task sees it on its own and stops; the dialog closes once the task
            // reports finished.
            task.cancelled = true;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return buildDialog(getString(R.string.compress_file_title));
    }
}
