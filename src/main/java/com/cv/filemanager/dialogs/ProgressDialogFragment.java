package com.cv.filemanager.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.afollestad.materialdialogs.DialogAction;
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
public class ProgressDialogFragment extends DialogFragment {

    private static final String ARG_ID = "TASK_ID";

    private final Handler handler = new Handler(Looper.getMainLooper());
    private MaterialDialog dialog;

    private final Runnable update = new Runnable() {
        @Override
        public void run() {
            if (dialog == null) {
                return;
            }
            TaskManager.Task task = getTask();
            if (task == null) {
                // the operation is not registered yet (a download being set up): look again
                handler.postDelayed(this, 300);
                return;
            }
            if (task.isFinished()) {
                onFinished(task);
                return;
            }
            dialog.setTitle(task.getTitle());
            dialog.setProgress(task.getProgress());
            if (!TextUtils.isEmpty(task.getCurrentName())) {
                dialog.setContent(task.getCurrentName());
            }
            handler.postDelayed(this, 300);
        }
    };

    /**
     * The dialog already shown for the id, else a new one.
     */
    public static ProgressDialogFragment newInstance(FragmentManager fm, int id) {
        Fragment shown = fm.findFragmentByTag(ProgressDialogFragment.class.getName());
        if (shown instanceof ProgressDialogFragment && shown.getArguments() != null
                && shown.getArguments().getInt(ARG_ID) == id) {
            return (ProgressDialogFragment) shown;
        }
        ProgressDialogFragment fragment = new ProgressDialogFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_ID, id);
        fragment.setArguments(args);
        return fragment;
    }

    /** Shows the dialog unless it is shown already. */
    @Override
    public void show(@NonNull FragmentManager manager, String tag) {
        if (!isAdded()) {
            super.show(manager, tag);
        }
    }

    public int getTaskId() {
        return getArguments() == null ? -1 : getArguments().getInt(ARG_ID, -1);
    }

    private TaskManager.Task getTask() {
        return TaskManager.get(getTaskId());
    }

    private void onFinished(TaskManager.Task task) {
        TaskManager.remove(getTaskId());
        FragmentActivity activity = getActivity();
        if (activity != null && !task.isCancelled()) {
            if (task.isSuccess()) {
                StorageDialogs.showSuccess(activity, getString(R.string.operation_done), null);
            } else {
                String error = task.getErrorMessage();
                new MaterialDialog.Builder(activity)
                        .title(task.getTitle())
                        .content(TextUtils.isEmpty(error) ? getString(R.string.failed) : error)
                        .positiveText(R.string.ok)
                        .show();
            }
        }
        dismissAllowingStateLoss();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        TaskManager.Task task = getTask();
        dialog = new MaterialDialog.Builder(getActivity())
                .title(task != null ? task.getTitle() : getString(R.string.please_wait))
                .content(R.string.please_wait)
                .progress(false, 100, true)
                .negativeText(R.string.cancel_action)
                .autoDismiss(false)
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog d, @NonNull DialogAction which) {
                        TaskManager.Task current = getTask();
                        if (current != null) {
                            current.cancel();
                        }
                        d.setContent(R.string.cancelling);
                    }
                })
                .build();
        setCancelable(false);
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        handler.post(update);
    }

    @Override
    public void onStop() {
        handler.removeCallbacks(update);
        super.onStop();
    }
}
