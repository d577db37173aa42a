package com.cv.filemanager.filemanager.cloud.onedrive;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;

import com.onedrive.sdk.concurrency.ICallback;
import com.onedrive.sdk.core.ClientException;

/**
 * Reports failures in an alert dialog; subclasses handle success. The context must be able to host
 * a dialog, and show() has to run on the UI thread.
 */
public abstract class ErrorDialogCallback<T> implements ICallback<T> {

    private final Context context;

    public ErrorDialogCallback(Context context) {
        this.context = context;
    }

    @Override
    public void failure(ClientException e) {
        // A null exception is ignored: nothing is logged and no dialog appears.
        if (e != null) {
            Log.e(getClass().getSimpleName(), e.getMessage());
            new AlertDialog.Builder(context)
                    .setTitle("Error")
                    .setMessage(e.getMessage())
                    .setNegativeButton(android.R.string.cancel,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                    .create().show();
        }
    }
}
