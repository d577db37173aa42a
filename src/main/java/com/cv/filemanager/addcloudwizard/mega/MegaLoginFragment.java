/*
 * Logs a MEGA account in for the add-cloud wizard from a stored username and password and yields a
 * MEGA_CLOUD storage device. performLogin first makes sure the native mega library loads and a
 * client can be built, then checks the credentials and calls loginMega. loginMega starts the
 * asynchronous SDK login from a background task and completes a Bolts task from the SDK's finish
 * callback. The result is handled on the UI thread, where success goes to setDevice and failure to
 * an error message.
 */
package com.cv.filemanager.addcloudwizard.mega;

import android.text.TextUtils;

import bolts.Continuation;
import bolts.Task;
import bolts.TaskCompletionSource;

import com.cv.filemanager.R;
import com.cv.filemanager.addcloudwizard.common.CloudLoginFragment;
import com.cv.filemanager.database.SType;
import com.cv.filemanager.database.UniqueStorageDevice;
import com.cv.filemanager.filemanager.ErrorReporter;
import com.cv.filemanager.filemanager.ResourceUtils;
import com.cv.filemanager.filemanager.SFMException;
import com.cv.filemanager.filemanager.StorageDialogs;
import com.cv.filemanager.filemanager.cloud.mega.MegaCloudStorage;

import java.util.concurrent.Callable;

import nz.mega.sdk.MegaApiAndroid;
import nz.mega.sdk.MegaApiJava;
import nz.mega.sdk.MegaError;
import nz.mega.sdk.MegaRequest;

public class MegaLoginFragment extends CloudLoginFragment {

    public MegaLoginFragment() {
        super();
    }

    /**
     * Created in performLogin before loginMega runs; loginMega uses it without a null check.
     */
    MegaApiAndroid megaApi;

    /**
     * Returns at once; the task completes later when onRequestFinish fires, or straight away with
     * an error if issuing the login throws.
     */
    public Task<UniqueStorageDevice> loginMega(final String username, final String password) {
        final TaskCompletionSource<UniqueStorageDevice> tcs = new TaskCompletionSource<>();

        Task.callInBackground(new Callable<Void>() {
            @Override
            public Void call() {
                try {
                    megaApi.login(username, password, new MegaRequestAdapter() {
                        @Override
                        public void onRequestFinish(MegaApiJava api, MegaRequest request, MegaError error) {

                            if (error.getErrorCode() == MegaError.API_OK) {
                                // Starts a further account-details request whose result is not
                                // awaited here.
                                megaApi.getAccountDetails();
                                // The device carries the dumped session string and a path of "-1",
                                // not the password.
                                String session = megaApi.dumpSession();
                                String path = String.valueOf(-1);

                                UniqueStorageDevice storageDevice = new UniqueStorageDevice(SType.MEGA_CLOUD, path, session);
                                storageDevice.setAccountName(username);
                                storageDevice.setName(getString(R.string.mega));
                                storageDevice.setNickName(getString(R.string.mega));
                                storageDevice.setPersonName(username);

                                tcs.setResult(storageDevice);
                            } else {
                                String message = error.getErrorString();
                                // A not-found error from the login is shown as the app's own
                                // login-failure text instead of the SDK's error string.
                                if (error.getErrorCode() == MegaError.API_ENOENT){
                                    message = getString(R.string.error_failed_to_login);
                                }
                                tcs.setError(new SFMException(message, false));
                            }
                        }
                    });
                } catch (Exception e) {
                    // Covers exceptions thrown while issuing the call; errors reported later
                    // arrive through the callback's error argument.
                    tcs.setError(e);
                }
                return null;
            }
        });

        return tcs.getTask();
    }

    @Override
    public int getIcon() {
        return R.drawable.ic_mega;
    }

    @Override
    public void performLogin() {
        boolean libLoaded;
        try {
            // The SDK needs the native mega library; when it cannot load, the user sees both a
            // snackbar and the error message and no login is attempted.
            System.loadLibrary("mega");
            libLoaded = true;
        } catch (UnsatisfiedLinkError e) {
            StorageDialogs.showInfoSnackbar(getActivity(), ResourceUtils.getString(R.string.mega_not_supported), null);
            libLoaded = false;
            showErrorMessage(getString(R.string.mega_not_supported));
        }
        if (!libLoaded) {
            return;
        }
        try {
            // Any failure building the client is reported and shown as a cancelled task.
            megaApi = MegaApiFactory.createApi();
        } catch (Exception e) {
            ErrorReporter.getErrorMessage(e);

            showErrorMessage(getString(R.string.cancelled_task));

            return;
        }

        // The credentials are read from stored values under these keys; an empty or missing one
        // stops the login before any network call.
        String username = getStoredString("USERNAME_KEY");
        String password = getStoredString("PWD_KEY");

        // Check for Username and Password
        if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password)) {
            StorageDialogs.showInfoSnackbar(getActivity(), ResourceUtils.getString(R.string.error_account_username_password_required), null);
            showErrorMessage(getString(R.string.error_account_username_password_required));
            return;
        }

        loginMega(username, password)
                .continueWith(new Continuation<UniqueStorageDevice, Object>() {
                    @Override
                    public Object then(Task<UniqueStorageDevice> task) {
                        // A faulted task's error is converted to an SFMException and then to
                        // display text; a null result without an error counts as cancelled.
                        if (task.isFaulted() || task.getResult() == null) {
                            Exception e = task.getError();
                            if (e != null) {
                                String message = ErrorReporter.getErrorMessage(MegaCloudStorage.toSFMException(e));
                                showErrorMessage(message);
                            } else {
                                showErrorMessage(getString(R.string.cancelled_task));
                            }
                        } else {
                            // Success
                            setDevice(task.getResult());
                        }

                        return null;
                    }
                }, Task.UI_THREAD_EXECUTOR);
    }

    @Override
    public void resetForm() {

    }
}
