/*
 * Supplies the OneDrive side of the add-cloud wizard: the client configuration used to sign in,
 * and the expand query that lets one folder request also return its children and their thumbnails.
 */
package com.cv.filemanager.addcloudwizard.onedrive;

import com.onedrive.sdk.authentication.AccountType;
import com.onedrive.sdk.core.IClientConfig;
import com.onedrive.sdk.extensions.IOneDriveClient;

/**
 * The OneDrive client setup of the storage: the wizard's client configuration, and the expansion
 * that lists a folder's children in one request.
 */
public class OneDriveSetup {

    /**
     * The client configuration the wizard signs in with.
     */
    public static IClientConfig createConfig() {
        return OneDriveSetupFragment.createClientConfig();
    }

    /**
     * Microsoft accounts get thumbnails expanded on every child; other accounts get
     * "children,thumbnails".
     */
    public static String getExpansionOptions(IOneDriveClient client) {
        // The query depends on the account the given client is bound to, which is read from its
        // authenticator on each call.
        if (client.getAuthenticator().getAccountInfo().getAccountType() == AccountType.MicrosoftAccount) {
            return "children(expand=thumbnails),thumbnails";
        }
        return "children,thumbnails";
    }
}
