/*
 * Checks the ownCloud form values, builds a UniqueStorageDevice from them and tests it by listing
 * the server's WebDAV URL before handing it to the wizard. performLogin reads the stored fields
 * and runs validateOwnCloudInput, and it stops with a snackbar on the first error. Otherwise it
 * builds the device and calls connectAsync, which runs the network check on a background thread
 * and completes a Bolts task with the same device object. The continuation runs on the UI thread
 * and either passes the device to setDevice or shows an error message.
 */
package com.cv.filemanager.addcloudwizard.owncloud;

import android.text.TextUtils;

import bolts.Continuation;
import bolts.Task;
import bolts.TaskCompletionSource;

import com.github.sardine.Sardine;
import com.github.sardine.impl.SardineImpl;

import org.apache.http.impl.client.HttpClientBuilder;

import com.cv.filemanager.R;
import com.cv.filemanager.addcloudwizard.common.CloudLoginFragment;
import com.cv.filemanager.database.SType;
import com.cv.filemanager.database.UniqueStorageDevice;
import com.cv.filemanager.filemanager.StorageDialogs;
import com.cv.filemanager.filemanager.ResourceUtils;
import com.cv.filemanager.filemanager.cloud.http.HttpClientFactory;
import com.cv.filemanager.filemanager.cloud.owncloud.OwnCloudStorage;
import com.cv.filemanager.filemanager.cloud.webdav.WebDavStorage;

import java.util.concurrent.Callable;

public class OwnCloudSetupFragment extends CloudLoginFragment {

    // Checks the connection in the background and completes with the given device
    public static Task<UniqueStorageDevice> connectAsync(final boolean anonymous,
                                                         final UniqueStorageDevice device) {
        // A TaskCompletionSource lets the background Callable finish the returned task with the
        // device or with the caught exception, not with the Callable's own Void result.
        final TaskCompletionSource<UniqueStorageDevice> source = new TaskCompletionSource<>();

        Task.callInBackground(new Callable<Void>() {
            @Override
            public Void call() {
                try {
                    HttpClientBuilder clientBuilder = HttpClientFactory.createClientBuilder();
                    clientBuilder.setRedirectStrategy(new com.github.sardine.impl.SardineRedirectStrategy());
                    Sardine sardine;
                    // Credentials follow the device's own anonymous flag; without that flag, the
                    // account name and unique id are given to SardineImpl as user and password.
                    if (device.isAnonimous()) {
                        sardine = new SardineImpl(clientBuilder);
                    } else {
                        sardine = new SardineImpl(
                                clientBuilder, device.getAccountName(), device.getUniqueID());
                    }

                    String webDavPath = OwnCloudStorage.buildUrl(device);
                    // Listing the WebDAV path serves as the connection test. Any exception, from
                    // building the URL through to the request, goes to setError.
                    sardine.list(webDavPath);
                    // The anonymous parameter only decides whether the device's unique id is
                    // replaced by the WebDAV URL after the listing succeeds.
                    if (anonymous) {
                        device.setUniqueID(webDavPath);
                    }
                    source.setResult(device);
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
        return R.drawable.dark_logo_owncloud;
    }

    @Override
    public void performLogin() {
        String username = getStoredString("USERNAME_KEY");
        String password = getStoredString("PWD_KEY");
        String port = getStoredString("PORT");
        String connectionName = getStoredString("CONNECTION_NAME");
        String hostName = getStoredString("HOST_NAME");
        String transportProtocol = getPageString("_",
                ResourceUtils.getString(R.string.transport_protocol));
        boolean anonymous = getPageBoolean("ANONIMOUS", false);

        String error = validateOwnCloudInput(anonymous, username, password, hostName, port);
        // validateOwnCloudInput returns null when the input passes; any non-empty text is the
        // message to show.
        if (!TextUtils.isEmpty(error)) {
            StorageDialogs.showInfoSnackbar(getActivity(), ResourceUtils.getString(R.string.failed_cloud_client_setup),
                    error);
            return;
        }

        final UniqueStorageDevice storageDevice = new UniqueStorageDevice(SType.OWN_CLOUD,
                "", password);
        storageDevice.setAccountName(username);
        // Validation has already ensured a non-empty, digits-only port here, so "8080" becomes
        // 8080.
        storageDevice.setPort(Integer.parseInt(port));
        storageDevice.setServer(hostName);
        storageDevice.setTransportProtocol(transportProtocol);
        // An empty connection name falls back to the unnamed-connection string.
        storageDevice.setName(TextUtils.isEmpty(connectionName)
                ? ResourceUtils.getString(R.string.unamed_connection)
                : connectionName);

        connectAsync(anonymous, storageDevice).continueWith(new Continuation<UniqueStorageDevice, Object>() {
            @Override
            public Object then(Task<UniqueStorageDevice> task) {
                // Success needs both an unfaulted task and a non-null result; the device is kept
                // in the inherited device field and passed to setDevice.
                if (!task.isFaulted() && task.getResult() != null) {
                    device = task.getResult();
                    setDevice(device);
                } else {
                    Exception exception = task.getError();
                    if (exception != null) {
                        // WebDavStorage.toSFMException converts the raw exception, and its message
                        // is what the user sees.
                        Exception ex = WebDavStorage.toSFMException(exception);
                        showErrorMessage(ex.getMessage());
                    } else {
                        showErrorMessage(getString(R.string.failed_cloud_client_setup));
                    }
                }

                return null;
            }
        }, Task.UI_THREAD_EXECUTOR);
    }

    @Override
    public void resetForm() {
        // Do nothing
    }

    /**
     * Checks run in order and the first failure wins: credentials (skipped when anonymous), then
     * host, then port. For example, anonymous with host "cloud" and port "80a" gives the
     * missing-port message, and port "" gives the same; input that passes every check returns
     * null.
     */
    public static String validateOwnCloudInput(boolean isAnonimous, String username,
                                               String password, String hostName,
                                               String port) {
        if (!isAnonimous) {
            if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password)) {
                return ResourceUtils.getString(R.string.The_username_or_password_is_empty);
            }
        }

        if (TextUtils.isEmpty(hostName)) {
            return ResourceUtils.getString(R.string.missing_host);
        }

        if (TextUtils.isEmpty(port) || !TextUtils.isDigitsOnly(port)) {
            return ResourceUtils.getString(R.string.missing_port);
        }
        return null;
    }
}
