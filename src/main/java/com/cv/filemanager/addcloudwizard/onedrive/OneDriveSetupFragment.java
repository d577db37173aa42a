/*
 * Signs in to OneDrive through the OneDrive SDK and turns the signed-in session into a
 * UniqueStorageDevice for the wizard. performLogin reuses the client held in serviceRef when there
 * is one. Otherwise connect authenticates asynchronously, stores the client and then calls
 * listRootItems. listRootItems requests the drive's root item with an expand string from
 * buildChildrenQuery. The callback from createLoginCallback then looks up the account's user name
 * and passes the finished device to setDevice on the UI thread. getClient is the only reader of
 * serviceRef, and it throws when the reference is empty.
 */
package com.cv.filemanager.addcloudwizard.onedrive;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import bolts.Continuation;
import bolts.Task;

import com.onedrive.sdk.extensions.Item;
import com.onedrive.sdk.extensions.IOneDriveClient;
import com.onedrive.sdk.logger.LoggerLevel;

import com.cv.filemanager.R;
import com.cv.filemanager.addcloudwizard.common.CloudLoginFragment;
import com.cv.filemanager.database.SType;
import com.cv.filemanager.database.UniqueStorageDevice;
import com.cv.filemanager.filemanager.FileTasks;
import com.cv.filemanager.filemanager.ResourceUtils;
import com.cv.filemanager.filemanager.cloud.onedrive.ErrorDialogCallback;
import com.cv.filemanager.filemanager.cloud.onedrive.OneDriveClient;
import com.cv.filemanager.filemanager.cloud.onedrive.OneDriveAuthenticator;
import com.onedrive.sdk.authentication.IAccountInfo;
import com.onedrive.sdk.concurrency.ICallback;
import com.onedrive.sdk.core.ClientException;
import com.onedrive.sdk.core.DefaultClientConfig;
import com.onedrive.sdk.core.IClientConfig;

import java.util.concurrent.atomic.AtomicReference;

public class OneDriveSetupFragment extends CloudLoginFragment {
    /**
     * Stays empty until connect succeeds; resetForm swaps in a fresh empty reference instead of
     * clearing this one.
     */
    private AtomicReference<IOneDriveClient> serviceRef = new AtomicReference<>();

    public static IClientConfig createClientConfig() {
        // Builds a default SDK config whose authenticator supplies the app's client id and the
        // requested permission scopes, with SDK logging raised to debug level.
        IClientConfig config = DefaultClientConfig.createWithAuthenticator(new OneDriveAuthenticator() {
            @Override
            public String getClientId() {
                return "YOUR_ONEDRIVE_CLIENT_ID";
            }

            @Override
            public String[] getScopes() {
                return new String[]{"onedrive.readwrite", "onedrive.appfolder", "wl.offline_access"};
            }
        });
        config.getLogger().setLoggingLevel(LoggerLevel.Debug);
        return config;
    }

    @Override
    public int getIcon() {
        return R.drawable.dark_logo_onedrive;
    }

    @Override
    public void performLogin() {
        ErrorDialogCallback<Void> callback = new ErrorDialogCallback<Void>(getActivity()) {
            @Override
            public void success(Void result) {
                listRootItems();
            }
        };

        try {
            // Called only to test whether a client exists: with serviceRef empty it throws
            // UnsupportedOperationException, which sends control to the catch branch.
            getClient();
            listRootItems();
        } catch (UnsupportedOperationException e) {
            // No client yet: authenticate first, then list the root
            connect(getActivity(), callback);
        }
    }

    @Override
    public void resetForm() {
        // Logs out through the authenticator before dropping the client, so the next performLogin
        // must authenticate again.
        getClient().getAuthenticator().logout();
        serviceRef = new AtomicReference<>();
    }

    synchronized IOneDriveClient getClient() {
        if (serviceRef.get() == null) {
            throw new UnsupportedOperationException("Unable to generate a new service object");
        }
        return this.serviceRef.get();
    }

    public void listRootItems() {
        IOneDriveClient service = getClient();

        // Asks for the root item with the expand string, for example "children,thumbnails" for
        // accounts that are not Microsoft accounts; the result or error goes to the callback from
        // createLoginCallback.
        service.getDrive().getItems("root").buildRequest().expand(buildChildrenQuery(service))
                .get(createLoginCallback(getActivity()));
    }

    synchronized void connect(Activity activity, final ICallback<Void> callback) {
        ErrorDialogCallback<IOneDriveClient> clientCallback = new ErrorDialogCallback<IOneDriveClient>(activity) {
            @Override
            public void success(IOneDriveClient service) {
                // The client is stored before callback.success runs, because performLogin's
                // success handler calls listRootItems, which reads the client back through
                // getClient.
                serviceRef.set(service);
                callback.success(null);
            }

            @Override
            public void failure(ClientException ex) {
                // The caller's callback learns of the failure first, and then the setup-failure
                // message is shown.
                callback.failure(ex);
                showErrorMessage(ResourceUtils.getString(R.string.failed_cloud_client_setup));
            }
        };

        OneDriveClient.Builder builder = new OneDriveClient.Builder();
        builder.fromConfig(createClientConfig());
        builder.authenticateAsync(activity, clientCallback);
    }

    public static String buildChildrenQuery(IOneDriveClient service) {
        String query = "children,thumbnails";
        // Only the MicrosoftAccount type also gets thumbnails for each child:
        // "children(expand=thumbnails),thumbnails". Every other type keeps "children,thumbnails".
        switch (service.getAuthenticator().getAccountInfo().getAccountType()) {
            case MicrosoftAccount:
                query = "children(expand=thumbnails),thumbnails";
                break;
        }
        return query;
    }

    private ICallback<Item> createLoginCallback(final Context context) {
        return new ErrorDialogCallback<Item>(context) {
            @Override
            public void success(Item rootItem) {
                // The client is read again here, so serviceRef must still hold it when the root
                // listing returns.
                final IAccountInfo authInfo = getClient().getAuthenticator().getAccountInfo();

                // The user-name lookup runs as a Bolts task; its continuation runs on
                // Task.UI_THREAD_EXECUTOR, so setDevice is called on the UI thread.
                FileTasks.fetchMicrosoftUserName(authInfo.getAccessToken()).continueWith(new Continuation<String, Object>() {
                    @Override
                    public Object then(Task<String> task) {
                        String accountName = "";
                        // A failed lookup does not stop setup: the device is still created, with
                        // an empty account name.
                        if (!task.isFaulted()) {
                            accountName = task.getResult();
                        }

                        UniqueStorageDevice storageDevice = new UniqueStorageDevice(SType.ONE_DRIVE,
                                "root", authInfo.getAccessToken());
                        storageDevice.setAccountName(accountName);
                        storageDevice.setName(OneDriveSetupFragment.this.getString
                                (R.string.onedrive_cloud_default_name));
                        storageDevice.setPath("root");
                        storageDevice.setNickName("");
                        setDevice(storageDevice);
                        return null;
                    }
                }, Task.UI_THREAD_EXECUTOR);
            }

            @Override
            public void failure(ClientException ex) {
                showErrorMessage(ResourceUtils.getString(R.string.failed_cloud_client_setup));

                // The exception can be null, and then only the general setup-failure message
                // appears.
                if (ex != null) {
                    Toast.makeText(getActivity(), "Error : " + ex.getMessage(), Toast.LENGTH_LONG)
                            .show();
                }
            }
        };
    }
}
