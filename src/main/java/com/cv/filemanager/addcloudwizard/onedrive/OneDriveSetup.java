package com.cv.filemanager.addcloudwizard.onedrive;

import com.cv.filemanager.filemanager.cloud.onedrive.OneDriveAuthenticator;
import com.onedrive.sdk.authentication.AccountType;
import com.onedrive.sdk.core.DefaultClientConfig;
import com.onedrive.sdk.core.IClientConfig;
import com.onedrive.sdk.extensions.IOneDriveClient;
import com.onedrive.sdk.logger.LoggerLevel;

/**
 * The OneDrive client setup shared by the storage and the wizard: the app's client id and scopes,
 * and the expansion that lists a folder's children in one request.
 */
public class OneDriveSetup {

    public static IClientConfig createConfig() {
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

    /**
     * Microsoft accounts get thumbnails expanded on every child; other accounts get
     * "children,thumbnails".
     */
    public static String getExpansionOptions(IOneDriveClient client) {
        if (client.getAuthenticator().getAccountInfo().getAccountType() == AccountType.MicrosoftAccount) {
            return "children(expand=thumbnails),thumbnails";
        }
        return "children,thumbnails";
    }
}
