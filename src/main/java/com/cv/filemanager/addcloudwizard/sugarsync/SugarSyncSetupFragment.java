/*
 * Checks a user name and password against SugarSync and, when they work, hands the wizard a
 * UniqueStorageDevice holding them. performLogin rejects an empty field with a snackbar. Otherwise
 * loginSugarSync authorizes and fetches the user on a background thread, completing a Bolts task
 * with the user bean or an error. The continuation runs on the UI thread and either builds the
 * device or shows a converted error message.
 */
package com.cv.filemanager.addcloudwizard.sugarsync;

import android.text.TextUtils;

import bolts.Continuation;
import bolts.Task;
import bolts.TaskCompletionSource;

import com.cv.filemanager.R;
import com.cv.filemanager.addcloudwizard.common.CloudLoginFragment;
import com.cv.filemanager.database.SType;
import com.cv.filemanager.database.UniqueStorageDevice;
import com.cv.filemanager.database.sugarsync.XMLUserBean;
import com.cv.filemanager.filemanager.SFMException;
import com.cv.filemanager.filemanager.StorageDialogs;
import com.cv.filemanager.filemanager.ResourceUtils;
import com.cv.filemanager.filemanager.cloud.sugarsync.SugarSyncClient;
import com.cv.filemanager.filemanager.cloud.sugarsync.SugarSyncStorage;

import java.util.concurrent.Callable;

public class SugarSyncSetupFragment extends CloudLoginFragment {

    public static Task<XMLUserBean> loginSugarSync(final String username,
                                                   final String password) {
        final TaskCompletionSource<XMLUserBean> source = new TaskCompletionSource<>();

        Task.callInBackground(new Callable<Void>() {
            @Override
            public Void call() {
                try {
                    // The token from authorizeApp is used only for this check; the device built
                    // later holds the password, not the token.
                    String authToken = SugarSyncClient.authorizeApp(username, password);
                    SugarSyncClient client = new SugarSyncClient(authToken);

                    XMLUserBean userBean = client.getUser();
                    // getUser may return null, so fetchUser is tried next; if both give null, the
                    // task fails with SFMException.wrap(null).
                    if (userBean == null) {
                        userBean = client.fetchUser();
                    }

                    if (userBean != null) {
                        source.setResult(userBean);
                    } else {
                        source.setError(SFMException.wrap(null));
                    }
                } catch (Exception e) {
                    source.setError(e);
                }

                return null;
            }
        });

        return source.getTask();
    }

    @Override
    public int getIcon() {
        return R.drawable.dark_logo_sugarsync;
    }

    @Override
    public void performLogin() {
        final String username = getStoredString("USERNAME_KEY");
        final String password = getStoredString("PWD_KEY");
        if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password)) {
            String error = ResourceUtils.getString(R.string.The_username_or_password_is_empty);
            StorageDialogs.showInfoSnackbar(getActivity(), error, null);
            return;
        }

        loginSugarSync(username, password)
                .continueWith(new Continuation<XMLUserBean, Object>() {
            @Override
            public Object then(Task<XMLUserBean> task) {
                // Only a fault counts as failure; the user bean in the result is never read.
                if (!task.isFaulted()) {
                    UniqueStorageDevice storageDevice = new UniqueStorageDevice(SType.SUGAR_SYNC,
                            "", password);
                    storageDevice.setAccountName(username);
                    storageDevice.setName(getString(R.string.sugarsync_default_name));
                    storageDevice.setNickName(ResourceUtils.getString(
                            R.string.sugarsync_default_name));
                    setDevice(storageDevice);
                } else {
                    Exception exception = task.getError();
                    // SugarSyncStorage.toSFMException converts the task error, and its message is
                    // what the user sees.
                    showErrorMessage(SugarSyncStorage.toSFMException(exception).getMessage());
                }

                return null;
            }
        }, Task.UI_THREAD_EXECUTOR);
    }

    @Override
    public void resetForm() {
        // Do nothing
    }
}
