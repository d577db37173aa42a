package com.cv.filemanager.addcloudwizard.l;

import android.text.TextUtils;

import bolts.Continuation;
import bolts.Task;
import bolts.TaskCompletionSource;

import ch.boye.httpclientandroidlib.impl.client.j;

import com.cv.filemanager.R;
import com.cv.filemanager.addcloudwizard.common.CloudLoginFragment;
import com.cv.filemanager.database.SType;
import com.cv.filemanager.database.UniqueStorageDevice;
import com.cv.filemanager.filemanager.ResourceUtils;
import com.cv.filemanager.filemanager.StorageDialogs;
import com.cv.filemanager.filemanager.cloud.http.HttpClientFactory;
import com.cv.filemanager.filemanager.cloud.webdav.WebDavHelper;

import java.util.concurrent.Callable;

import webdav.client.api.Sardine;
import webdav.client.api.SardineFactory;

public class WebDavConnectFragment extends CloudLoginFragment {


    @Override
    public int getIcon() {
        return R.drawable.ico_webdav;
    }

    @Override
    public void reset() {

    }

    /**
     * Reads the wizard values, validates them, builds a WEB_DAV device and tests it. setDevice is
     * called only when the test returns a device.
     */
    @Override
    public void connect() {

        final String username = getDataString("USERNAME_KEY");
        final String password = getDataString("PWD_KEY");

        final String port = getDataString("PORT");
        final String connectionName = getDataString("CONNECTION_NAME");
        final String host = getDataString("HOST_NAME");
        // Falls back to the HTTP protocol string when none was stored.
        final String protocol = getDataString("_", ResourceUtils.getString2(R.string.cmn_http));
        final boolean isAnonymous = getDataBoolean("ANONIMOUS", false);
        final String errorMessage = validateInput(isAnonymous, username, password, host, port);

        // Invalid input stops here with a snackbar, before any network attempt.
        if (!TextUtils.isEmpty(errorMessage)) {

            StorageDialogs.showInfoSnackbar(getActivity(),
                    ResourceUtils.getString2(R.string.msg_connection_attempt_failed),
                    errorMessage);

            return;
        }

        UniqueStorageDevice uniqueStorageDevice = new UniqueStorageDevice(SType.WEB_DAV, "",
                password);

        uniqueStorageDevice.setAccountName(username);
        // validateInput has already required the port to be non-empty and digits only.
        uniqueStorageDevice.setPort(Integer.parseInt(port));
        uniqueStorageDevice.setServer(host);
        uniqueStorageDevice.setTransportProtocol(protocol);

        // An empty connection name falls back to the generic add-connection title.
        String accountName = TextUtils.isEmpty(connectionName) ?
                ResourceUtils.getString2(R.string.home_add_connection_title) : connectionName;

        uniqueStorageDevice.setName(accountName);

        // isAnonymous is passed as updateUniqueId, so only anonymous devices get their unique ID
        // replaced by the server URL.
        connectDevice(isAnonymous, uniqueStorageDevice).a(new Continuation<UniqueStorageDevice, Object>() {
            @Override
            public Object then(Task<UniqueStorageDevice> task) throws Exception {

                if (!task.e() && task.getResult() != null) {
                    //success
                    device = task.getResult();
                    setDevice(device);

                } else {

                    Exception exception = task.getError();
                    if (exception != null) {

                        Exception friendlyException = WebDavHelper.getFriendlyException(
                                exception);
                        // Shows the message of the exception mapped by WebDavHelper. The generic
                        // failure text is used only when the task holds no error.
                        showErrorMessage(friendlyException.getMessage());
                    } else {
                        showErrorMessage(getString(R.string.msg_connection_attempt_failed));
                    }
                }

                return null;
            }
        }, Task.k);
    }

    /**
     * Returns the message of the first failing check, in the order credentials, host, port. Null
     * means all checks passed. Credentials are skipped for anonymous connections. A port such as
     * "-1" or " 80" fails the digits-only test.
     */
    public static String validateInput(boolean isAnonymous, String username, String password, String host, String port) {


        if (!isAnonymous) {
            if (TextUtils.isEmpty(username)
                    || TextUtils.isEmpty(password)) {
                return ResourceUtils.getString2(R.string.msg_invalid_username_or_password);
            }
        }

        if (TextUtils.isEmpty(host)) {
            return ResourceUtils.getString2(R.string.destination_address_blank);
        }
        if (TextUtils.isEmpty(port)
                || !TextUtils.isDigitsOnly(port)) {
            return ResourceUtils.getString2(R.string.msg_invalid_server_port);
        }


        return null;

    }

    /**
     * Completes the returned task with the same device, possibly updated, or with any exception
     * thrown while creating the client or listing.
     */
    public static Task<UniqueStorageDevice> connectDevice(final boolean updateUniqueId, final UniqueStorageDevice device) {

        final TaskCompletionSource<UniqueStorageDevice> source = new TaskCompletionSource<>();

        Task.a(new Callable<Void>() {
            @Override
            public Void call() {

                try {

                    j httpClient = HttpClientFactory.createClientBuilder();

                    httpClient.a(new com.github.sardine.impl.b_2());

                    Sardine sardine;
                    if (device.isAnonimous()) {
                        sardine = SardineFactory.create(httpClient);
                    } else {
                        // The value from getUniqueID is passed as the password argument.
                        sardine = SardineFactory.create(httpClient,
                                device.getAccountName(),
                                device.getUniqueID());
                    }

                    // Listing the server URL checks that the connection works.
                    String cleanUrl = WebDavHelper.getServerUrl(device);
                    sardine.list(cleanUrl);

                    if (updateUniqueId) {
                        device.setUniqueID(cleanUrl);
                    }

                    source.a(device);
                } catch (Exception e) {
                    source.a(e);
                }

                return null;
            }
        });


        return source.getTask();

    }
}
