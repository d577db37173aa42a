/*
 * Links a Google Drive account in the add-cloud wizard by choosing a device account, checking
 * Drive access for it and producing a storage device. performLogin enters startSync, which checks
 * Play Services, the chosen account and the network in that order and routes each missing piece to
 * its own step: an error dialog, the account chooser behind the GET_ACCOUNTS permission, or an
 * error message. Steps that return an activity result end in onActivityResult, which calls
 * startSync again on success, so the flow repeats until every check passes. DriveListTask then
 * lists Drive files to test the credential and, on success, hands a GOOGLE_DRIVE device to
 * setDevice; its failures lead back into the same recovery steps.
 */
package com.cv.filemanager.addcloudwizard.gdrive;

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

import com.cv.filemanager.R;
import com.cv.filemanager.addcloudwizard.common.CloudLoginFragment;
import com.cv.filemanager.database.SType;
import com.cv.filemanager.database.UniqueStorageDevice;
import com.cv.filemanager.filemanager.ResourceUtils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.GooglePlayServicesAvailabilityIOException;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.ExponentialBackOff;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

public class GoogleDriveFragment extends CloudLoginFragment implements EasyPermissions.PermissionCallbacks {

    /**
     * Full Drive access is the only scope requested for the credential built in onCreate.
     */
    private static final String[] SCOPES = {DriveScopes.DRIVE};

    /**
     * Created in onCreate and read on every path through startSync, so performLogin must not run
     * before onCreate; it keeps the selected account between retries.
     */
    GoogleAccountCredential credential;

    public GoogleDriveFragment() {
        super();
    }

    /**
     * Set only from the chooser result in onActivityResult and null until the user picks an
     * account; onPostExecute uses it for both the device constructor and its account name.
     */
    String accountName=null;

    /**
     * The annotation's code matches the one passed to requestPermissions below, so EasyPermissions
     * calls this method again once GET_ACCOUNTS is granted; without the permission this call only
     * asks for it.
     */
    @AfterPermissionGranted(1003)
    private void chooseAccount() {
        if (EasyPermissions.hasPermissions(getActivity(), Manifest.permission.GET_ACCOUNTS)) {
            String rememberedName = accountName;
            // A name remembered from an earlier pick skips the chooser, unless the account is no
            // longer on the device. The chooser's result comes back as request 1000.
            if (rememberedName != null
                    && credential.setSelectedAccountName(rememberedName).getSelectedAccountName() != null) {
                startSync();
            } else {
                startActivityForResult(
                        credential.newChooseAccountIntent(),
                        1000);
            }
        } else {
            EasyPermissions.requestPermissions(this,
                    ResourceUtils.getString(R.string.error_request_permission),
                    1003,
                    Manifest.permission.GET_ACCOUNTS);
        }
    }

    /**
     * Google's resolution dialog appears only when the status code is one the user can fix;
     * otherwise nothing is shown here and startSync's error message is all the user sees.
     */
    private void checkPlayServices() {
        GoogleApiAvailability api = GoogleApiAvailability.getInstance();
        int code = api.isGooglePlayServicesAvailable(getActivity());
        if(api.isUserResolvableError(code)) {
            showPlayServicesErrorDialog(code);
        }
    }

    /**
     * The order matters: the chooser and the Drive call need Play Services, and the network test
     * only matters once an account is set. A missing account leads into chooseAccount, which calls
     * back here; a missing network is only reported, with no retry.
     */
    private void startSync() {
        if (!isPlayServicesAvailable()) {
            checkPlayServices();
            showErrorMessage(ResourceUtils.getString(R.string.google_play_service_required));
        } else if (credential.getSelectedAccountName()==null) {
            chooseAccount();
        } else if (!isNetworkAvailable()) {
            showErrorMessage(ResourceUtils.getString(R.string.no_network_connection));
        } else {
            // A new task is built each time because an AsyncTask instance can execute only once.
            new DriveListTask(credential).execute();
        }
    }

    private boolean isNetworkAvailable() {
        ConnectivityManager connMgr =
                (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        // With no active network the manager returns null, which counts as offline.
        return networkInfo != null && networkInfo.isConnected();
    }

    private boolean isPlayServicesAvailable() {
        int connectionStatusCode = GoogleApiAvailability.getInstance()
            .isGooglePlayServicesAvailable(getActivity());
        return connectionStatusCode == ConnectionResult.SUCCESS;
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {

        // Reached when GET_ACCOUNTS is refused; the login stops here with a message.
        showErrorMessage(ResourceUtils.getString(R.string.error_account_permission));
    }

    // No need to do anything here
    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {

    }

    /**
     * Request code 1002 sends the dialog's outcome to onActivityResult, where success retries
     * startSync.
     */
    void showPlayServicesErrorDialog(int code) {
        Dialog errorDialog = GoogleApiAvailability.getInstance().getErrorDialog(getActivity(), code, 1002);
        errorDialog.show();
    }

    @Override
    public int getIcon() {
        return R.drawable.ic_google_drive;
    }

    @Override
    public void performLogin() {
        startSync();
    }

    @Override
    public void resetForm() {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch(requestCode) {
            case 1000: // Account picker
                // A cancel, or a result without extras, is reported as a cancelled task; an OK
                // result whose account name is null does nothing further.
                if (resultCode == Activity.RESULT_OK && data != null && data.getExtras() != null) {
                    accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                    if (accountName != null) {
                        credential.setSelectedAccountName(accountName);
                        startSync();
                    }
                } else {
                    showSuccessMessage(ResourceUtils.getString(R.string.cancelled_task));
                }
                break;
            // Returns from the consent screen started in onCancelled; on success the Drive listing
            // is retried, otherwise the flow just stops.
            case 1001: // Authorization recovery
                if (resultCode == Activity.RESULT_OK) {
                    startSync();
                }
                break;
            case 1002: // Play Services error resolution
                if (resultCode == Activity.RESULT_OK) {
                    startSync();
                } else {
                    showErrorMessage(ResourceUtils.getString(R.string.google_play_service_required));
                }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The backoff policy sets how token requests by this credential are retried.
        credential = GoogleAccountCredential.usingOAuth2(getContext(), Arrays.asList(SCOPES))
                    .setBackOff(new ExponentialBackOff());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarding lets EasyPermissions call onPermissionsGranted or onPermissionsDenied and
        // re-run the method annotated with the matching request code.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    /**
     * Runs one Drive file listing off the main thread as a check that the chosen account is
     * authorized. A background failure is kept in error and turned into a cancel, so onCancelled,
     * not onPostExecute, handles it.
     */
    private class DriveListTask extends AsyncTask<Void, Void, List<String>> {
        private com.google.api.services.drive.Drive drive = null;
        private Exception error = null;

        DriveListTask(GoogleAccountCredential credential) {
            HttpTransport transport = AndroidHttp.newCompatibleTransport();
            JacksonFactory jsonFactory = JacksonFactory.getDefaultInstance();
            // The root URL comes from the system property googledrive.root when it is set, else
            // from the public Google APIs endpoint.
            drive = new com.google.api.services.drive.Drive.Builder(
                    transport, jsonFactory, credential)
                    .setApplicationName("File Manager Pro")
                    .setRootUrl(System.getProperty("googledrive.root", "https://www.googleapis.com/"))
                    .build();
        }

        @SuppressWarnings("ConstantConditions")
        @Override
        protected List<String> doInBackground(Void... voids) {
            try {
                return listFiles();
            } catch (Exception e) {
                error = e;
                // Cancelling makes AsyncTask call onCancelled instead of onPostExecute, and
                // onCancelled is where error is examined.
                cancel(true);
                return null;
            }
        }

        @Override
        protected void onPreExecute() {
            showProgress();
        }

        private List<String> listFiles() throws IOException {
            List<String> fileList = new ArrayList<>();
            // Only the first page of results is fetched; a successful response is enough to show
            // that access works.
            FileList result = this.drive.files().list()
                    .execute();
            List<File> files = result.getItems();
            // A response without items gives an empty list, which still counts as success.
            if (files!=null) {
                for (File file : files) {
                    // For example, a file titled Notes with id abc becomes Notes (abc) followed by
                    // a newline.
                    String fileId = String.format("%s (%s)\n", file.getTitle(), file.getId());
                    fileList.add(fileId);
                }
            }
            return fileList;
        }

        @Override
        protected void onPostExecute(List<String> output) {
            dismissProgress();
            // The device comes from accountName rather than from the listed entries, with the
            // literal path root set below.
            UniqueStorageDevice device = new UniqueStorageDevice(SType.GOOGLE_DRIVE, "", accountName);
            device.setAccountName(accountName);
            device.setPath("root");
            device.setName(ResourceUtils.getString(R.string.google_drive));

            setDevice(device);
        }

        @Override
        protected void onCancelled() {
            dismissProgress();

            // A null error means the task was cancelled without an exception, which is shown as a
            // cancelled task.
            if (error!=null) {
                if (error instanceof GooglePlayServicesAvailabilityIOException) {
                    showPlayServicesErrorDialog(((GooglePlayServicesAvailabilityIOException)error).getConnectionStatusCode());
                    showErrorMessage(ResourceUtils.getString(R.string.google_play_service_required));
                } else if (error instanceof UserRecoverableAuthIOException) {
                    // The intent asks the user to grant access; its result arrives as request
                    // 1001, which retries startSync.
                    startActivityForResult(((UserRecoverableAuthIOException)error).getIntent(), 1001);
                } else {
                    // Any other failure shows the generic error text, then the exception message
                    // on a new line.
                    showFailureMessage(ResourceUtils.getString(R.string.an_error_occurred) + "\n" + error.getMessage());
                }
            } else {
                showErrorMessage(ResourceUtils.getString(R.string.cancelled_task));
            }
        }
    }
}
