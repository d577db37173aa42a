package com.cv.filemanager.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.cv.filemanager.R;

/**
 * Base of the progress dialogs of the background operations: a progress bar with a cancel button,
 * which looks at its operation (the one registered under the id of its arguments) every 300 ms
 * until the operation ends.
 */
public abstract class PollingProgressDialog extends DialogFragment {

    /**
     * Argument key for the operation id; getOperationId reads it back as -1 when it is missing.
     */
    private static final String ARG_ID = "TASK_ID";

    /**
     * Bound to the main looper, so refresh and every dialog update run on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    protected MaterialDialog dialog;

    private final Runnable update = new Runnable() {
        @Override
        public void run() {
            // Polling ends when refresh returns false, and it does not run while the dialog is not
            // yet built.
            if (dialog != null && refresh()) {
                // Each round schedules the next, so there is never more than one pending update.
                handler.postDelayed(this, 300);
            }
        }
    };

    /**
     * Shows the state of the operation; false once the dialog stops looking at it.
     */
    protected abstract boolean refresh();

    /**
     * The cancel button: asks the operation to stop at its next step.
     */
    protected abstract void cancelOperation(MaterialDialog d);

    /**
     * The dialog shown under the tag for the id, else the new one given.
     */
    protected static <T extends PollingProgressDialog> T forId(FragmentManager fm, String tag, int id, T fresh) {
        // Example: a dialog with id 5 is shown under the tag; asking for 5 returns that dialog,
        // asking for 6 returns fresh with 6 as its argument. A null or different-class fragment
        // also gives fresh.
        Fragment shown = fm.findFragmentByTag(tag);
        if (fresh.getClass().isInstance(shown) && shown.getArguments() != null
                && shown.getArguments().getInt(ARG_ID) == id) {
            @SuppressWarnings("unchecked")
            T same = (T) shown;
            return same;
        }
        Bundle args = new Bundle();
        args.putInt(ARG_ID, id);
        fresh.setArguments(args);
        return fresh;
    }

    /**
     * Shows the dialog unless it is shown already.
     */
    @Override
    public void show(@NonNull FragmentManager manager, String tag) {
        // Guards against showing the same fragment twice, which FragmentManager does not allow.
        if (!isAdded()) {
            super.show(manager, tag);
        }
    }

    protected int getOperationId() {
        return getArguments() == null ? -1 : getArguments().getInt(ARG_ID, -1);
    }

    /**
     * The progress dialog under its title; it stays until the operation has ended.
     */
    protected Dialog buildDialog(CharSequence title) {
        // The bar is determinate from 0 to 100, matching the percentages given to showProgress.
        dialog = new MaterialDialog.Builder(requireActivity())
                .title(title)
                .content(R.string.please_wait)
                .progress(false, 100, true)
                .negativeText(R.string.cancel_action)
                .autoDismiss(false)
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog d, @NonNull DialogAction which) {
                        cancelOperation(d);
                    }
                })
                .build();
        // Back and outside touches do not close it; only the end of the operation does.
        setCancelable(false);
        return dialog;
    }

    /**
     * The done part in percent, and the name being worked on when there is one.
     */
    protected void showProgress(int percent, String name) {
        dialog.setProgress(percent);
        // An empty name keeps the previous text, so the last file name or the wait text stays
        // visible.
        if (!TextUtils.isEmpty(name)) {
            dialog.setContent(name);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Polling starts each time the fragment becomes visible, including after a rotation or a
        // return to the app.
        handler.post(update);
    }

    @Override
    public void onStop() {
        // Stopped while invisible; onStart posts it again, so no update runs against a stopped
        // fragment.
        handler.removeCallbacks(update);
        super.onStop();
    }
}
