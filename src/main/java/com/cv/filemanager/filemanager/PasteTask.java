/*
 * Pastes a parked copy or cut. doInBackground runs findClashes off the main thread. onPostExecute,
 * on the main thread, then shows the error, starts the copy at once, or asks the user what to do
 * with names that already exist. startCopy stores the choice in the request's replaceList, hands
 * the request to CopyIntentService and shows a ProgressDialogFragment bound to the id the service
 * returns. The request is changed along the way: findClashes may fill its destination, and
 * startCopy fills its replaceList.
 */
package com.cv.filemanager.filemanager;

import android.os.AsyncTask;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.cv.filemanager.R;
import com.cv.filemanager.activities.MainActivity;
import com.cv.filemanager.database.SFile;
import com.cv.filemanager.dialogs.ProgressDialogFragment;
import com.cv.filemanager.operation.CopyIntentService;

import java.util.ArrayList;

/**
 * Pastes a copy or a cut (the request parked by copy/cut, with the paste's target filled in):
 * checks the target in the background, asks what to do when names clash (replace the existing
 * entries, or keep both, the copies then get " 2", " 3"... names), then runs the copy in
 * CopyIntentService with a progress dialog.
 */
public class PasteTask extends AsyncTask<Void, Void, ArrayList<SFile>> {

    private final MainActivity activity;
    private final CopyIntentService.CopyRequest request;
    /**
     * Set in doInBackground and read in onPostExecute, which AsyncTask runs afterwards, so the
     * message is there whenever clashes is null.
     */
    private String errorMessage;

    public PasteTask(MainActivity activity, CopyIntentService.CopyRequest request) {
        this.activity = activity;
        this.request = request;
    }

    /**
     * Returns the entries of the target folder that a pasted file would clash with, or null when
     * the paste can't be done (errorMessage tells why).
     */
    @Override
    protected ArrayList<SFile> doInBackground(Void... voids) {
        try {
            // Any exception, including the SFMExceptions that findClashes throws for a bad
            // request, becomes a null result with its text in errorMessage.
            return findClashes(request);
        } catch (Exception e) {
            errorMessage = ErrorReporter.getErrorMessage(e);
            return null;
        }
    }

    /**
     * Checks the request and lists the target folder: the entries whose names a pasted file
     * takes. The pasted files themselves are not counted (a copy into its own folder only gets a
     * new name). Throws when there is nothing to paste, no target, or a folder would go into
     * itself.
     */
    public static ArrayList<SFile> findClashes(CopyIntentService.CopyRequest request) throws Exception {
        if (request.destination == null) {
            request.destination = request.targetState;
        }
        if (request.source == null || request.files == null || request.files.isEmpty()) {
            throw new SFMException(ResourceUtils.getString(R.string.nothing_to_paste), false);
        }
        if (request.destination == null || request.targetFolder == null) {
            throw new SFMException(ResourceUtils.getString(R.string.not_allowed), false);
        }
        String target = request.targetFolder.getPath();
        // Matching file system classes mean the same kind of storage; only then is a folder's path
        // compared with the target path.
        boolean sameStorage = request.source.getClass() == request.destination.getClass();
        for (SFile f : request.files) {
            // The "/" suffix makes a folder "/a/b" block pasting into "/a/b" and "/a/b/c", but not
            // into "/a/bc".
            if (sameStorage && f.isDirectory() && target != null
                    && (target.equals(f.getPath()) || target.startsWith(f.getPath() + "/"))) {
                throw new SFMException(ResourceUtils.getString(R.string.paste_into_itself), false);
            }
        }
        ArrayList<SFile> clashes = new ArrayList<>();
        ArrayList<SFile> existing = request.destination.listFiles(request.targetFolder);
        if (existing == null) {
            return clashes;
        }
        for (SFile e : existing) {
            // An entry equal to a pasted file is that file itself, pasted into its own folder. It
            // is skipped because such a copy gets a new name instead of clashing.
            if (request.files.contains(e)) {
                continue;
            }
            for (SFile f : request.files) {
                // Names are compared exactly, case included.
                if (TextUtils.equals(e.getName(), f.getName())) {
                    clashes.add(e);
                    break;
                }
            }
        }
        return clashes;
    }

    @Override
    protected void onPostExecute(final ArrayList<SFile> clashes) {
        // The activity may have closed while the check ran; nothing is shown then.
        if (activity.isFinishing()) {
            return;
        }
        if (clashes == null) {
            StorageDialogs.showError(activity, errorMessage, null);
            return;
        }
        if (clashes.isEmpty()) {
            startCopy(null);
            return;
        }
        StringBuilder names = new StringBuilder();
        for (SFile f : clashes) {
            names.append("\n").append(f.getName());
        }
        // The cancel button has no callback, so cancelling copies nothing. The clashing names
        // follow the count, one per line.
        new MaterialDialog.Builder(activity)
                .title(R.string.paste_clash_title)
                .content(activity.getString(R.string.paste_clash_message, clashes.size()) + "\n" + names)
                .positiveText(R.string.paste_replace)
                .neutralText(R.string.paste_keep_both)
                .negativeText(R.string.cancel_action)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        startCopy(clashes);
                    }
                })
                .onNeutral(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        // Passes null, the same as when there are no clashes, so the copies get
                        // numbered names.
                        startCopy(null);
                    }
                })
                .show();
    }

    /**
     * Runs the copy, replacing the given entries of the target (null: keep both).
     */
    private void startCopy(ArrayList<SFile> replaceList) {
        request.replaceList = replaceList;
        int id = CopyIntentService.start(activity, request);
        // The dialog needs the id the service returns, so it is shown only after the start.
        ProgressDialogFragment.newInstance(activity.getSupportFragmentManager(), id)
                .show(activity.getSupportFragmentManager(), ProgressDialogFragment.class.getName());
    }
}
