/*
 * Checks Yandex Disk credentials by listing the WebDAV root with them on a background thread, and
 * only after that builds the storage device. performLogin rejects an empty username or password
 * with a snackbar, then calls connectYandex. On the UI thread it either passes a YANDEX device to
 * setDevice or shows an error text mapped by WebDavStorage.toSFMException. Both methods resolve
 * the server address separately from the "yandex.host" system property, with the same built-in
 * default.
 */
package com.cv.filemanager.addcloudwizard.m;

import android.net.Uri;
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

import java.util.List;
import java.util.concurrent.Callable;

import com.github.sardine.Sardine;
import com.github.sardine.impl.SardineImpl;
import com.github.sardine.DavResource;

/**
 * Login screen for Yandex Disk over WebDAV, at the address of the setting "yandex.host".
 */
public class YandexConnectFragment extends CloudLoginFragment {

    @Override
    public int getIcon() {
        return R.drawable.ico_yandex;
    }

    @Override
    public void resetForm() {

    }

    @Override
    public void performLogin() {

        final String username = getStoredString("USERNAME_KEY");
        final String password = getStoredString("PWD_KEY");

        // Checked before any network work; the snackbar gets no detail text.
        if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password)) {
            StorageDialogs.showInfoSnackbar(getActivity(),
                    ResourceUtils.getString(R.string.msg_invalid_username_or_password), null);
            return;
        }

        // The listing itself is not used; only whether the task faulted matters.
        connectYandex(username, password).continueWith(new Continuation<List<DavResource>, Object>() {
            @Override
            public Object then(Task<List<DavResource>> task) throws Exception {

                // Unlike the WebDAV fragment, a null task result still counts as success here.
                if (!task.isFaulted()) {
                    //success
                    final Uri cloudUri =
                            Uri.parse(System.getProperty("yandex.host", "https://webdav.yandex.com:443/"));
                    // The address is read again here on the UI thread; the same string is used for
                    // the constructor and for setPath.
                    UniqueStorageDevice uniqueStorageDevice = new UniqueStorageDevice(SType.YANDEX,
                            cloudUri.toString(),
                            password);


                    uniqueStorageDevice.setAccountName(username);
                    uniqueStorageDevice.setName(getString(R.string.cmn_yandex));
                    uniqueStorageDevice.setPath(cloudUri.toString());


                    setDevice(uniqueStorageDevice);

                } else {

                    // Errors are mapped through WebDavStorage.toSFMException; the generic failure
                    // text appears only when the task holds no error.
                    Exception exception = task.getError();
                    if (exception != null) {

                        Exception friendlyException = WebDavStorage.toSFMException(
                                exception);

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
     * Returns at once with a Task that the background callable completes with the root listing, or
     * with any exception raised while building the client or listing.
     */
    public static Task<List<DavResource>> connectYandex(final String username, final String password) {

        final TaskCompletionSource<List<DavResource>> source = new TaskCompletionSource<>();

        Task.callInBackground(new Callable<Void>() {
            @Override
            public Void call() {

                try {

                    HttpClientBuilder
                            clientBuilder = HttpClientFactory.createClientBuilder();

                    clientBuilder.setRedirectStrategy(new com.github.sardine.impl.SardineRedirectStrategy());


                    // Always authenticated; this login has no anonymous mode.
                    Sardine sardine = new SardineImpl(clientBuilder,
                            username,
                            password);

                    final Uri cloudUri = Uri.parse(System.getProperty("yandex.host", "https://webdav.yandex.com:443/"));

                    // A failed connection or rejected credentials make list throw, which faults
                    // the task.
                    List<DavResource> resources = sardine.list(cloudUri.toString());
                    source.setResult(resources);
                } catch (Exception e) {
                    source.setError(e);
                }

                return null;
            }
        });


        return source.getTask();

    }

}
