/*
 * Runs Google Drive sign-in for the cloud login screen. It gets the accounts permission, lets the
 * user pick an account, checks Play services and the network, then proves access by listing the
 * account's files on a background task. On success it registers a Google Drive storage device for
 * that account with the host CloudLoginActivity. startLogin begins the flow, and onActivityResult
 * re-enters it after the account picker, Play services resolution or authorization consent, each
 * matched by its request code. onCreate must run first, because it sets loginActivity and
 * credential, which every later step uses together with accountName.
 */
package com.cv.filemanager.filemanager.cloud.googledrive;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.cv.filemanager.R;
import com.cv.filemanager.database.SType;
import com.cv.filemanager.database.UniqueStorageDevice;
import com.cv.filemanager.filemanager.ResourceUtils;
import com.cv.filemanager.filemanager.cloud.CloudLoginActivity;
import com.cv.filemanager.utils.SFMApp;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.GooglePlayServicesAvailabilityIOException;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.ExponentialBackOff;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * An {@link Fragment} subclass.
 */
public class GoogleLoginFragment extends Fragment implements EasyPermissions
        .PermissionCallbacks, CloudLoginActivity.LoginListener {

    private static final String[] SCOPES = {DriveScopes.DRIVE};

    /**
     * These request codes must stay distinct so onActivityResult can tell which screen returned.
     */
    private static final int REQUEST_ACCOUNT_PICKER = 1000;
    private static final int REQUEST_AUTHORIZATION = 1001;
    private static final int REQUEST_GOOGLE_PLAY_SERVICES = 1002;
    private static final int REQUEST_PERMISSION_GET_ACCOUNTS = 1003;

    /**
     * Created in onCreate with the full Drive scope and no account selected. loadAccountFiles
     * keeps sending the user to chooseAccount until an account name is set.
     */
    GoogleAccountCredential credential;
    CloudLoginActivity loginActivity;
    /**
     * Set from the account picker. It lets chooseAccount skip the picker on later attempts and
     * names the device created in onPostExecute.
     */
    String accountName = null;

    /**
     * EasyPermissions calls this method again once GET_ACCOUNTS is granted, so the flow resumes
     * without another startLogin.
     */
    @AfterPermissionGranted(REQUEST_PERMISSION_GET_ACCOUNTS)
    private void chooseAccount() {
        if (EasyPermissions.hasPermissions(getActivity(), Manifest.permission.GET_ACCOUNTS)) {
            // A previously picked account is reused, and the load is retried with it instead of
            // showing the picker again.
            if (accountName != null) {
                credential.setSelectedAccountName(accountName);
                loadAccountFiles();
            } else {
                startActivityForResult(
                        credential.newChooseAccountIntent(),
                        REQUEST_ACCOUNT_PICKER);
            }
        } else {
            // The grant result comes back through onRequestPermissionsResult.
            EasyPermissions.requestPermissions(this, ResourceUtils.getString(R.string
                    .msg_contact_permission), REQUEST_PERMISSION_GET_ACCOUNTS, Manifest
                    .permission.GET_ACCOUNTS);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Forwarding to EasyPermissions is what triggers the annotated chooseAccount on a grant,
        // or onPermissionsDenied on a refusal.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        // Any denial ends the flow with an error; nothing retries until startLogin is called
        // again.
        loginActivity.showError(ResourceUtils.getString(R.string
                .msg_contact_permission_denied));
    }

    /**
     * Left empty because a grant is handled by the annotated chooseAccount.
     */
    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {}

    /**
     * Check that Google Play services APK is installed and up to date.
     */
    private void checkPlayServices() {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability
                .getInstance();
        final int connectionStatusCode = apiAvailability.isGooglePlayServicesAvailable(getActivity());
        // Only user-resolvable statuses get a dialog; others show nothing here, and
        // loadAccountFiles still reports account_not_found.
        if (apiAvailability.isUserResolvableError(connectionStatusCode)) {
            showPlayServicesError(connectionStatusCode);
        }
    }

    private void loadAccountFiles() {
        // Checks run in a fixed order: Play services, then a selected account, then the network,
        // and only then the background listing.
        if (!isPlayServicesAvailable()) {
            checkPlayServices();
            loginActivity.showError(ResourceUtils.getString(R.string.account_not_found));
            return;
        }

        if (credential.getSelectedAccountName() == null) {
            chooseAccount();
        } else if (!isNetworkConnected()) {
            loginActivity.showError(ResourceUtils.getString(R.string.error_check_your_network));
        } else {
            // A new task is made on every attempt because an AsyncTask instance can be executed
            // only once.
            new FileListTask(credential).execute();
        }
    }

    /**
     * Check that Google Play services APK is installed and up to date.
     */
    private boolean isPlayServicesAvailable() {
        return GoogleApiAvailability.getInstance()
                .isGooglePlayServicesAvailable(getActivity()) == ConnectionResult.SUCCESS;
    }

    /**
     * Check whether the device has an active network connection.
     */
    private boolean isNetworkConnected() {
        ConnectivityManager cm =
                (ConnectivityManager) getActivity()
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no active network, which counts as
        // disconnected.
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        if (networkInfo == null || !networkInfo.
                isConnected()) {
            return false;
        } else {
            return true;
        }
    }

    void showPlayServicesError(final int connectionStatusCode) {
        // Get the error dialog from Google Play services
        Dialog errorDialog = GoogleApiAvailability.getInstance()
                .getErrorDialog(getActivity(), connectionStatusCode,
                        REQUEST_GOOGLE_PLAY_SERVICES);
        errorDialog.show();
    }

    @Override
    public void startLogin() {
        loadAccountFiles();
    }

    @Override
    public String getName() {
        return SFMApp.getInstance().getString(R.string.google_drive);
    }

    @Override
    public int getIcon() {
        return R.drawable.ic_cloud_white_24dp;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request codes not listed here are ignored.
        switch (requestCode) {
        case REQUEST_GOOGLE_PLAY_SERVICES:
            if (resultCode != Activity.RESULT_OK) {
                loginActivity.showError(ResourceUtils.getString(R.string.account_not_found));
            } else {
                loadAccountFiles();
            }
            break;

        case REQUEST_ACCOUNT_PICKER:
            // A cancelled picker, or a result without extras, shows a cancellation message and
            // stops the flow.
            if (resultCode == Activity.RESULT_OK && data != null &&
                    data.getExtras() != null) {
                String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                this.accountName = accountName;
                // A result without an account name leaves the flow stopped with no message.
                if (accountName != null) {
                    credential.setSelectedAccountName(accountName);
                    loadAccountFiles();
                }
            } else {
                loginActivity.showMessage(ResourceUtils.getString(R.string.task_cancelled));
            }
            break;

        case REQUEST_AUTHORIZATION:
            // When the consent screen is declined, nothing is shown and the flow waits for another
            // startLogin.
            if (resultCode == Activity.RESULT_OK) {
                loadAccountFiles();
            }
            break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The host must be a CloudLoginActivity, or this cast throws.
        loginActivity = (CloudLoginActivity) getActivity();
        credential = GoogleAccountCredential.usingOAuth2(
                getContext(), Arrays.asList(SCOPES))
                .setBackOff(new ExponentialBackOff());
    }

    /**
     * Builds its own Drive client from the shared credential and makes one list call off the main
     * thread. On success onPostExecute registers the device. A failure is stored and the task is
     * cancelled, so onCancelled runs instead of onPostExecute.
     */
    private class FileListTask extends AsyncTask<Void, Void, List<String>> {

        private Drive drive = null;
        private Exception exception = null;

        FileListTask(GoogleAccountCredential credential) {
            HttpTransport transport = AndroidHttp.newCompatibleTransport();
            JsonFactory jsonFactory = JacksonFactory.getDefaultInstance();
            // Uses the same googledrive.root override as GoogleDriveStorage so both talk to the
            // same host.
            drive = new Drive.Builder(
                    transport, jsonFactory, credential)
                    .setApplicationName("File Manager Pro")
                    .setRootUrl(System.getProperty("googledrive.root", "https://www.googleapis.com/"))
                    .build();
        }

        /**
         * Background task to call Drive API.
         *
         * @param params no parameters needed for this task.
         */
        @Override
        protected List<String> doInBackground(Void... params) {
            try {
                return fetchFileNames();
            } catch (Exception e) {
                exception = e;
                // Cancelling routes completion to onCancelled, where the stored exception selects
                // the recovery path; the null result is never delivered.
                cancel(true);
                return null;
            }
        }

        @Override
        protected void onPreExecute() {
           loginActivity.showProgress();
        }

        /**
         * Fetch the titles and IDs of the account's files.
         *
         * @return List of Strings describing files, or an empty list if no
         * files
         * found.
         *
         * @throws IOException
         */
        private List<String> fetchFileNames() throws IOException {
            List<String> fileInfo = new ArrayList<>();
            // Only the first page is requested; a call that returns without error is what confirms
            // the account has access.
            FileList result = drive.files().list()
                    .execute();
            List<File> files = result.getItems();
            if (files != null) {
                for (File file : files) {
                    fileInfo.add(String.format("%s (%s)\n",
                            file.getTitle(), file.getId()));
                }
            }

            return fileInfo;
        }

        @Override
        protected void onPostExecute(List<String> output) {
            loginActivity.hideProgress();
            // The device path "root" becomes the id and path of GoogleDriveStorage's starting
            // folder.
            UniqueStorageDevice uniqueStorageDevice = new UniqueStorageDevice
                    (SType.GOOGLE_DRIVE, "", accountName);
            uniqueStorageDevice.setAccountName(accountName);
            uniqueStorageDevice.setPath("root");
            uniqueStorageDevice.setName(ResourceUtils.getString(R.string
                    .google_drive_title));

            loginActivity.addDevice(uniqueStorageDevice);

        }

        @Override
        protected void onCancelled() {
            loginActivity.hideProgress();

            // A null exception means the task was cancelled without a failure, which is reported
            // as a cancelled task.
            if (exception != null)
                if (exception instanceof GooglePlayServicesAvailabilityIOException) {
                    showPlayServicesError(((GooglePlayServicesAvailabilityIOException) exception)
                            .getConnectionStatusCode());

                    loginActivity.showError(ResourceUtils.getString(R.string.account_not_found));
                } else if (exception instanceof UserRecoverableAuthIOException) {
                    // The consent screen returns through REQUEST_AUTHORIZATION, where an OK result
                    // restarts loadAccountFiles.
                    startActivityForResult(
                            ((UserRecoverableAuthIOException) exception)
                                    .getIntent(),
                            REQUEST_AUTHORIZATION);
                } else {
                    // Any other failure shows the exception's message under the generic
                    // account-creation error.
                    loginActivity.showErrorDetails(ResourceUtils.getString(R.string.msg_failed_to_create_account) + "\n" + exception.getMessage());
                }
            else {
                loginActivity.showError(ResourceUtils.getString(R.string.task_cancelled));
            }
        }
    }
}
