package com.cv.filemanager.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.cv.filemanager.R;
import com.cv.filemanager.operation.ArchiveIntentService;

/**
 * Shows the progress of a compression ({@link ArchiveIntentService.ArchiveTask} registered under an
 * id): the file being added and the done percentage, with a button that cancels it. It closes
 * itself when the archive is written and tells when it failed.
 */
public class ArchiveProgressDialog extends DialogFragment {

    private static final String ARG_ID = "COMPRESS_ID";

    private final Handler handler = new Handler(Looper.getMainLooper());
    private MaterialDialog dialog;

    private final Runnable update = new Runnable() {
        @Override
        public void run() {
            ArchiveIntentService.ArchiveTask task = getTask();
            if (dialog == null || task == null) {
                return;
            }
            if (task.finished) {
                ArchiveIntentService.getTasks().remove(getArguments().getInt(ARG_ID));
                if (task.error != null && !task.cancelled && getActivity() != null) {
                    new MaterialDialog.Builder(getActivity())
                            .title(R.string.compress_file_title)
                            .content(R.string.compress_failed)
                            .positiveText(R.string.ok_action)
                            .show();
                }
                dismissAllowingStateLoss();
                return;
            }
            dialog.setProgress(task.getProgress());
            if (task.currentFile != null) {
                dialog.setContent(task.currentFile);
            }
            handler.postDelayed(this, 300);
        }
    };

    /**
     * The dialog already shown for the id, else a new one.
     */
    public static ArchiveProgressDialog getInstance(FragmentManager fm, int id) {
        Fragment shown = fm.findFragmentByTag(ArchiveProgressDialog.class.getName() + id);
        if (shown instanceof ArchiveProgressDialog) {
            return (ArchiveProgressDialog) shown;
        }
        ArchiveProgressDialog dialog = new ArchiveProgressDialog();
        Bundle args = new Bundle();
        args.putInt(ARG_ID, id);
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * Shows the dialog unless it is shown already; the tag is completed with the task's id.
     */
    public void showDialog(FragmentManager fm, String tag) {
        if (!isAdded()) {
            show(fm, tag + getArguments().getInt(ARG_ID));
        }
    }

    private ArchiveIntentService.ArchiveTask getTask() {
        return ArchiveIntentService.getTasks().get(getArguments().getInt(ARG_ID));
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        dialog = new MaterialDialog.Builder(getActivity())
                .title(R.string.compress_file_title)
                .content(R.string.please_wait)
                .progress(false, 100, true)
                .negativeText(R.string.cancel_action)
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog d, DialogAction which) {
                        ArchiveIntentService.ArchiveTask task = getTask();
                        if (task != null) {
                            task.cancelled = true;
                        }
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
