/*
 * Activity that a cloud sign-in screen reports back to. It shows progress, toasts and error
 * dialogs while the sign-in runs. On success it stores the account as a cloud connection and
 * closes with RESULT_OK. Every outcome except a plain message takes down the progress dialog
 * first.
 */
package com.cv.filemanager.filemanager.cloud;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.cv.filemanager.R;
import com.cv.filemanager.database.DatabaseHandler;
import com.cv.filemanager.database.UniqueStorageDevice;

/**
 * Hosts the sign-in screen of one cloud service (a fragment that is a {@link LoginListener}). A
 * signed-in account is saved as a cloud connection and ends the activity with RESULT_OK.
 */
public class CloudLoginActivity extends FragmentActivity {

    /**
     * A cloud service's sign-in screen: its icon and name, and the start of its sign-in.
     */
    public interface LoginListener {
        int getIcon();

        String getName();

        void startLogin();
    }

    /**
     * Made on the first showProgress and reused after that; the user cannot cancel it, so
     * hideProgress or an outcome method must end it.
     */
    private ProgressDialog progress;

    /**
     * Saves the signed-in account and closes the screen.
     */
    public void addDevice(UniqueStorageDevice device) {
        // The dialog is dismissed before finish so it does not stay up over a closing screen; the
        // connection is saved before RESULT_OK is set.
        hideProgress();
        new DatabaseHandler(this).addUpdateCloudConnection(device);
        setResult(RESULT_OK);
        finish();
    }

    /**
     * The sign-in did not complete; the reason is shown when there is one.
     */
    public void onLoginCancelled(String reason) {
        hideProgress();
        if (reason != null) {
            showMessage(reason);
        }
    }

    /**
     * Same as showError: hides progress and shows a long toast.
     */
    public void showFailure(String message) {
        showError(message);
    }

    public void showError(String message) {
        hideProgress();
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    public void showMessage(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * A longer error text, shown in a dialog.
     */
    public void showErrorDetails(String details) {
        hideProgress();
        new AlertDialog.Builder(this).setMessage(details)
                .setPositiveButton(android.R.string.ok, null).show();
    }

    public void showProgress() {
        if (progress == null) {
            progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.please_wait));
            progress.setCancelable(false);
        }
        progress.show();
    }

    public void hideProgress() {
        // Does nothing when the dialog was never made or is already hidden.
        if (progress != null && progress.isShowing()) {
            progress.dismiss();
        }
    }
}
