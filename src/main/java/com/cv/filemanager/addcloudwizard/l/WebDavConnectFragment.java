/*
 * Checks the WebDAV connection details entered on the wizard pages, builds a UniqueStorageDevice
 * from them and tests it by listing the server URL on a background thread. performLogin stops with
 * a snackbar if validateInput returns a message, and otherwise hands the device to connectDevice.
 * The resulting Task is handled on the UI thread: success passes the device to setDevice, and
 * failure shows an error text. connectDevice authenticates with the device's account name and
 * unique ID unless the device reports itself anonymous. For anonymous logins, it replaces the
 * unique ID with the cleaned server URL after a successful listing.
 */
package com.cv.filemanager.addcloudwizard.l;

import android.text.TextUtils;

import bolts.Continuation;
import bolts.Task;
import bolts.TaskCompletionSource;

import org.apache.http.impl.client.HttpClientBuilder;

import com.cv.filemanager.R;
import com.cv.filemanager.addcloudwizard.common.CloudLoginFragment;
import com.cv.filemanager.database.SType;
import com.cv.filemanager.database.UniqueStorageDevice;
import com.cv.filemanager.filemanager.ResourceUtils;
import com.cv.filemanager.filemanager.StorageDialogs;
import com.cv.filemanager.filemanager.cloud.http.HttpClientFactory;
import com.cv.filemanager.filemanager.cloud.webdav.WebDavStorage;

import java.util.concurrent.Callable;

import com.github.sardine.Sardine;
import com.github.sardine.impl.SardineImpl;

public class WebDavConnectFragment extends CloudLoginFragment {


    @Override
    public int getIcon() {
        return R.drawable.ico_webdav;
    }

    @Override
    public void resetForm() {

    }

    @Override
    public void performLogin() {

        final String username = getStoredString("USERNAME_KEY");
        final String password = getStoredString("PWD_KEY");

        final String port = getStoredString("PORT");
        final String connectionName = getStoredString("CONNECTION_NAME");
        final String host = getStoredString("HOST_NAME");
        // The choice on the protocol page (HTTP or HTTPS).
        final String protocol = getPageString("_", ResourceUtils.getString(R.string.transport_protocol));
        final boolean isAnonymous = getPageBoolean("ANONIMOUS", false);
        // A null or empty result means every check passed; anything else is a message ready to
        // show the user.
        final String errorMessage = validateInput(isAnonymous, username, password, host, port);

        if (!TextUtils.isEmpty(errorMessage)) {

            StorageDialogs.showInfoSnackbar(getActivity(),
                    ResourceUtils.getString(R.string.msg_connection_attempt_failed),
                    errorMessage);

            return;
        }

        UniqueStorageDevice uniqueStorageDevice = new UniqueStorageDevice(SType.WEB_DAV, "",
                password);

        uniqueStorageDevice.setAccountName(username);
        // The port is parsed only after validateInput confirmed it is non-empty and digits only. A
        // digit string beyond int range, e.g. "9999999999", still makes parseInt throw
        // NumberFormatException here.
        uniqueStorageDevice.setPort(Integer.parseInt(port));
        uniqueStorageDevice.setServer(host);
        uniqueStorageDevice.setTransportProtocol(protocol);

        // A blank connection name falls back to the generic add-connection title string.
        String name = TextUtils.isEmpty(connectionName) ?
                ResourceUtils.getString(R.string.home_add_connection_title) : connectionName;

        uniqueStorageDevice.setName(name);

        // The anonymous flag is passed as updateUniqueId, so only anonymous logins get their
        // unique ID replaced by the URL.
        connectDevice(isAnonymous, uniqueStorageDevice).continueWith(new Continuation<UniqueStorageDevice, Object>() {
            @Override
            public Object then(Task<UniqueStorageDevice> task) throws Exception {

                // Success needs both no fault and a non-null result; connectDevice sets the result
                // only to the device it was given, never null.
                if (!task.isFaulted() && task.getResult() != null) {
                    //success
                    device = task.getResult();
                    setDevice(device);

                } else {

                    // A faulted task normally carries the exception caught in connectDevice.
                    Exception exception = task.getError();
                    if (exception != null) {

                        Exception friendlyException = WebDavStorage.toSFMException(
                                exception);
                        // Shows the message of the exception mapped by WebDavStorage. The generic
                        // failure text is used only when the task holds no error.
                        showErrorMessage(friendlyException.getMessage());
                    } else {
                        showErrorMessage(getString(R.string.msg_connection_attempt_failed));
                    }
                }

                return null;
            }
        }, Task.UI_THREAD_EXECUTOR);
    }

    /**
     * Checks run in a fixed order: credentials (skipped when anonymous), host, then port; the
     * first failure wins. For example, anonymous with host set and port "80a" passes the first two
     * checks and returns the invalid-port message, because isDigitsOnly("80a") is false.
     */
    public static String validateInput(boolean isAnonymous, String username, String password, String host, String port) {


        if (!isAnonymous) {
            if (TextUtils.isEmpty(username)
                    || TextUtils.isEmpty(password)) {
                return ResourceUtils.getString(R.string.msg_invalid_username_or_password);
            }
        }

        if (TextUtils.isEmpty(host)) {
            return ResourceUtils.getString(R.string.destination_address_blank);
        }
        if (TextUtils.isEmpty(port)
                || !TextUtils.isDigitsOnly(port)) {
            return ResourceUtils.getString(R.string.msg_invalid_server_port);
        }


        return null;

    }

    /**
     * Returns at once with a Task that the background callable completes: the same device object
     * on success, or any exception from building the client, listing or building the URL as the
     * task error.
     */
    public static Task<UniqueStorageDevice> connectDevice(final boolean updateUniqueId, final UniqueStorageDevice device) {

        final TaskCompletionSource<UniqueStorageDevice> source = new TaskCompletionSource<>();

        Task.callInBackground(new Callable<Void>() {
            @Override
            public Void call() {

                try {

                    HttpClientBuilder clientBuilder = HttpClientFactory.createClientBuilder();

                    // Redirects are handled by Sardine's own strategy instead of the builder's
                    // default one.
                    clientBuilder.setRedirectStrategy(new com.github.sardine.impl.SardineRedirectStrategy());

                    Sardine sardine;
                    // The credential choice comes from device.isAnonimous(), not from the
                    // updateUniqueId parameter.
                    if (device.isAnonimous()) {
                        sardine = new SardineImpl(clientBuilder);
                    } else {
                        sardine = new SardineImpl(clientBuilder,
                                device.getAccountName(),
                                device.getUniqueID());
                    }

                    // Listing the server URL checks that the connection works.
                    String cleanUrl = WebDavStorage.buildUrl(device);
                    // A failed connection or rejected login makes list throw, which lands in the
                    // catch and faults the task.
                    sardine.list(cleanUrl);

                    // The unique ID is overwritten only after the listing succeeded, so a failed
                    // attempt leaves it as it was.
                    if (updateUniqueId) {
                        device.setUniqueID(cleanUrl);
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
}
