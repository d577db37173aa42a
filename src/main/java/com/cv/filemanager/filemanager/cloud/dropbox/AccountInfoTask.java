/*
 * Loads the signed-in Dropbox account off the UI thread and reports it through AccountCallback on
 * the UI thread. doInBackground keeps any DbxException in a field instead of throwing.
 * onPostExecute then uses that field to choose between onError and onAccountLoaded.
 */
package com.cv.filemanager.filemanager.cloud.dropbox;

import android.os.AsyncTask;

import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.users.FullAccount;

public class AccountInfoTask extends AsyncTask<Void, Void, FullAccount> {

    private final DbxClientV2 client;
    private final AccountCallback callback;

    /**
     * Set on the worker thread and read in onPostExecute, which AsyncTask runs after
     * doInBackground returns; it stays null on success.
     */
    private Exception error;

    public interface AccountCallback {
        void onAccountLoaded(FullAccount account);
        void onError(Exception error);
    }

    public AccountInfoTask(DbxClientV2 client, AccountCallback callback) {
        this.client = client;
        this.callback = callback;
    }

    @Override
    protected void onPostExecute(FullAccount account) {
        super.onPostExecute(account);
        if (error != null) {
            callback.onError(error);
        } else {
            callback.onAccountLoaded(account);
        }
    }

    @Override
    protected FullAccount doInBackground(Void... params) {

        FullAccount account = null;
        try {
            account = client.users().getCurrentAccount();
        } catch (DbxException e) {
            error = e;
        }
        return account;
    }
}
