package com.cv.filemanager.addcloudwizard.m;

import android.net.Uri;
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

import java.util.List;
import java.util.concurrent.Callable;

import webdav.client.api.Sardine;
import webdav.client.api.SardineFactory;
import webdav.client.api.WebDavResource;

/**
 * Login screen for Yandex Disk over WebDAV, using a fixed server address.
 */
public class YandexConnectFragment extends CloudLoginFragment {

    @Override
    public int getIcon() {
        return R.drawable.ico_yandex;
    }

    @Override
    public void reset() {

    }

    @Override
    public void connect() {

        final String username = getDataString("USERNAME_KEY");
        final String password = getDataString("PWD_KEY");

        // Both fields are required, and this check runs before any network work.
        if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password)) {
            StorageDialogs.showInfoSnackbar(getActivity(),
                    ResourceUtils.getString2(R.string.msg_invalid_username_or_password), null);
            return;
        }

        connectYandex(username, password).a(new Continuation<List<WebDavResource>, Object>() {
            @Override
            public Object then(Task<List<WebDavResource>> task) throws Exception {

                // The device is built only after the listing succeeded. The listed resources
                // themselves are not used.
                if (!task.e()) {
                    //success
                    final Uri cloudUri =
                            Uri.parse("https://webdav.yandex.com:443/");
                    // The same URL is passed to the constructor and set as the path.
                    UniqueStorageDevice uniqueStorageDevice = new UniqueStorageDevice(SType.YANDEX,
                            cloudUri.toString(),
                            password);


                    uniqueStorageDevice.setAccountName(username);
                    uniqueStorageDevice.setName(getString(R.string.cmn_yandex));
                    uniqueStorageDevice.setPath(cloudUri.toString());


                    setDevice(uniqueStorageDevice);

                } else {

                    // Uses the same error mapping as the WebDAV screen: the friendly message, or
                    // the generic text when no error is recorded.
                    Exception exception = task.getError();
                    if (exception != null) {

                        Exception friendlyException = WebDavHelper.getFriendlyException(
                                exception);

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
     * Lists the server root with the given credentials. The task ends with that listing or with
     * the thrown exception. There is no anonymous path.
     */
    public static Task<List<WebDavResource>> connectYandex(final String username, final String password) {

        final TaskCompletionSource<List<WebDavResource>> source = new TaskCompletionSource<>();

        Task.a(new Callable<Void>() {
            @Override
            public Void call() {

                try {

                    j
                            httpClient = HttpClientFactory.createClientBuilder();

                    httpClient.a(new com.github.sardine.impl.b_2());


                    Sardine sardine = SardineFactory.create(httpClient,
                            username,
                            password);

                    final Uri cloudUri = Uri.parse("https://webdav.yandex.com:443/");

                    List<WebDavResource> resources = sardine.list(cloudUri.toString());
                    source.a(resources);
                } catch (Exception e) {
                    source.a(e);
                }

                return null;
            }
        });


        return source.getTask();

    }

}
