package com.cv.filemanager.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.afollestad.materialdialogs.MaterialDialog;
import com.cv.filemanager.R;
import com.cv.filemanager.filemanager.ErrorReporter;
import com.cv.filemanager.operation.ArchiveExtractIntentService;
import com.cv.filemanager.operation.ArchiveExtractIntentService.ExtractOperation;

/**
 * Shows the progress of an extraction ({@link ExtractOperation} registered under an id in
 * {@link ArchiveExtractIntentService#getOperations()}): the entry being extracted and the done
 * percentage, with a button that cancels it. When the archive needs a password, or the one given
 * was wrong, it asks for the password and starts the extraction again with it. A failure is told
 * with ErrorReporter's text for archives.
 */
public class ExtractProgressDialog extends PollingProgressDialog {

    /**
     * The dialog already shown for the id, else a new one.
     */
    public static ExtractProgressDialog newInstance(FragmentManager fm, int id) {
        // The tag has no id, so forId reuses the shown dialog only when its argument id equals
        // this one.
        return forId(fm, ExtractProgressDialog.class.getName(), id, new ExtractProgressDialog());
    }

    private ExtractOperation getOperation() {
        return ArchiveExtractIntentService.getOperations().get(getOperationId());
    }

    @Override
    protected boolean refresh() {
        ExtractOperation op = getOperation();
        // No registered operation means nothing to show; polling stops.
        if (op == null) {
            return false;
        }
        if (op.finished) {
            onFinished(op);
            return false;
        }
        showProgress(op.progress.getPercent(), op.progress.getCurrentName());
        return true;
    }

    @Override
    protected void cancelOperation(MaterialDialog d) {
        ExtractOperation op = getOperation();
        if (op != null) {
            // The operation stops through its progress object; onFinished later sees isCancelled
            // and stays silent.
            op.progress.cancel();
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return buildDialog(getString(R.string.extract_progress_title));
    }

    /**
     * The run ended: asks for a password, tells a failure, or tells that the files are there.
     */
    private void onFinished(ExtractOperation op) {
        // Removed first, so the finished operation is handled once even if another poll runs.
        ArchiveExtractIntentService.getOperations().remove(getOperationId());
        // Taken before dismissing, so the follow-up dialogs still have an activity to attach to.
        FragmentActivity activity = getActivity();
        dismissAllowingStateLoss();
        // Nothing is reported when the dialog is no longer attached or when the user cancelled.
        if (activity == null || op.progress.isCancelled()) {
            return;
        }
        // Checked before the error, so a missing or wrong password leads to the prompt rather than
        // a failure message.
        if (op.needsPassword()) {
            askPassword(activity, op);
        } else if (op.error != null) {
            new MaterialDialog.Builder(activity)
                    .title(R.string.extract_failed_title)
                    .content(ErrorReporter.getArchiveErrorMessage(op.error, op))
                    .positiveText(R.string.ok_action)
                    .show();
        } else {
            Toast.makeText(activity, R.string.extract_done, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Asks for the archive's password (telling when the last one was wrong), then extracts again
     * with it under a new id and a new progress dialog.
     */
    public static MaterialDialog askPassword(final FragmentActivity activity, final ExtractOperation op) {
        // The operation's own error text, such as a wrong password, is preferred; without one the
        // generic password request is shown.
        String message = op.error != null && !TextUtils.isEmpty(op.error.getMessage())
                ? op.error.getMessage() : activity.getString(R.string.archive_password_required);
        return new MaterialDialog.Builder(activity)
                .title(R.string.archive_password_title)
                .content(message)
                .inputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)
                .input(activity.getString(R.string.archive_password_hint), null, false,
                        new MaterialDialog.InputCallback() {
                            @Override
                            public void onInput(@NonNull MaterialDialog d, CharSequence input) {
                                // The same operation object is started again with the password
                                // set, so its archive and target carry over.
                                op.password = input.toString();
                                // The restart registers under a new id, so the new dialog is
                                // created for that id and polls the new run.
                                int id = ArchiveExtractIntentService.start(activity, op);
                                FragmentManager fm = activity.getSupportFragmentManager();
                                newInstance(fm, id).show(fm, ExtractProgressDialog.class.getName());
                            }
                        })
                .positiveText(R.string.ok_action)
                .negativeText(R.string.cancel_action)
                .show();
    }
}
