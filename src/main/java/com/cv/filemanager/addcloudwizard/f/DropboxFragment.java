/*
 * Signs in to Dropbox through the SDK's OAuth flow and turns the signed-in account into a
 * UniqueStorageDevice handed to setDevice. performLogin opens the authentication screen. When the
 * fragment resumes, onResume reads the token from Auth and initializes the client holder with it.
 * fetchAccountInfo then loads the account in the background. A device is built only when both the
 * account email and the token are non-empty; otherwise an error message is shown.
 */
package com.cv.filemanager.addcloudwizard.f;

import android.text.TextUtils;

import com.cv.filemanager.R;
import com.cv.filemanager.addcloudwizard.common.CloudLoginFragment;
import com.cv.filemanager.database.SType;
import com.cv.filemanager.database.UniqueStorageDevice;
import com.cv.filemanager.filemanager.cloud.dropbox.AccountInfoTask;
import com.cv.filemanager.filemanager.cloud.dropbox.DropboxClientHolder;
import com.cv.filemanager.utils.FileManagerUtils;
import com.dropbox.core.android.Auth;
import com.dropbox.core.v2.users.FullAccount;

public class DropboxFragment extends CloudLoginFragment {
    String appKey = "YOUR_DROPBOX_APP_KEY";

    DropboxClientHolder clientHolder = new DropboxClientHolder();
    String accessToken = null;
    /**
     * Tells onResume apart on first display and on return from sign-in, so the cancellation
     * message appears only after performLogin ran.
     */
    boolean loginStarted;


    private void onTokenReceived(String token) {
        clientHolder.initialize(token);

        fetchAccountInfo();
    }


    @Override
    public void resetForm() {
    }

    @Override
    public void performLogin() {
        loginStarted = true;
        // the token of a new sign-in is read when the page returns
        accessToken = null;
        Auth.startOAuth2Authentication(getActivity(), appKey, null, null, null,
                DropboxClientHolder.host().getWeb());
    }

    protected void fetchAccountInfo() {
        new AccountInfoTask(clientHolder.getClient(), new AccountInfoTask.AccountCallback() {

            @Override
            public void onError(final Exception error) {
                showFailureMessage(error.getMessage());
            }

            @Override
            public void onAccountLoaded(FullAccount account) {
                // The account can arrive after the fragment was detached, when getString would
                // throw, so the result is dropped.
                if (FileManagerUtils.isFragmentDetached(DropboxFragment.this))
                    return;

                String personName = null;
                // The display name is optional: any failure leaves personName null and the device
                // is still saved.
                try {
                    personName = account.getName().getDisplayName();
                } catch (Exception ignored) {
                }

                String accountName = account.getEmail();

                if (!TextUtils.isEmpty(accountName) && !TextUtils.isEmpty(accessToken)) {
                    UniqueStorageDevice device = new UniqueStorageDevice(SType.DROP_BOX, "",
                            accessToken);
                    device.setAccountName(accountName);
                    device.setName(getString(R.string.dropbox));
                    device.setPersonName(personName);
                    setDevice(device);
                } else {
                    String err = getString(R.string.something_went_wrong);
                    showErrorMessage(err);
                }
            }
        }).execute();
    }

    @Override
    public void onResume() {
        super.onResume();
        // With no token yet there are three cases. If Auth holds one, sign-in completes. If none
        // and login started, sign-in was cancelled. If none and no login started, this is the
        // first display and a neutral null message is shown.
        if (accessToken == null) {
            // Check if token has been stored

            accessToken = Auth.getOAuth2Token();
            if (accessToken != null) {
                onTokenReceived(accessToken);
            } else if (loginStarted) {
                // The sign-in page came back without a token: it was cancelled.
                showErrorMessage(getString(R.string.task_cancelled));
            } else {
                showSuccessMessage(null);
            }
        } else {
            // Once a token is held, every resume initializes the client again and reloads the
            // account.
            onTokenReceived(accessToken);
        }

        Auth.getUid();
    }

    @Override
    public int getIcon() {
        return R.drawable.ic_logo_dropbox;
    }

}
