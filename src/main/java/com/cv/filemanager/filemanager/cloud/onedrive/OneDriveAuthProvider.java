package com.cv.filemanager.filemanager.cloud.onedrive;

import com.microsoft.services.msa.LiveConnectSession;
import com.onedrive.sdk.authentication.AccountType;
import com.onedrive.sdk.authentication.IAccountInfo;
import com.onedrive.sdk.logger.ILogger;

/**
 * OneDrive account info backed by an MSA session.
 */
public class OneDriveAuthProvider implements IAccountInfo {

    /** Authenticator used to obtain a fresh session when refreshing. */
    private final OneDriveAuthenticator authenticator;

    /** MSA authentication session for retrieving access tokens. */
    private LiveConnectSession msaSession;

    /** Logger for messages from this provider. */
    private final ILogger logger;

    /**
     * Constructs a new OneDriveAuthProvider.
     *
     * @param authenticator the authenticator used for refreshing the session
     * @param initialSessionData the initial session data.
     * @param logger    the logger for messages from this provider
     */
    public OneDriveAuthProvider(final OneDriveAuthenticator authenticator,
                                final LiveConnectSession initialSessionData,
                                final ILogger logger) {
        // The refresh method replaces this field later, so it must stay non-final.
        this.authenticator = authenticator;
        this.msaSession = initialSessionData;
        this.logger = logger;
    }

    @Override
    public String getAccessToken() {
        return msaSession.getAccessToken();
    }

    @Override
    public AccountType getAccountType() {
        return AccountType.MicrosoftAccount;
    }

    /**
     * Takes the session from a provider freshly built by the authenticator. loginSilent() must
     * return an OneDriveAuthProvider, or the cast throws ClassCastException.
     */
    @Override
    public void refresh() {
        logger.logDebug("Refreshing access token...");
        msaSession = ((OneDriveAuthProvider) authenticator.loginSilent()).msaSession;
    }

    /**
     * Checks whether the authentication provider session has expired.
     *
     * @return true if the authentication provider has expired.
     */
    @Override
    public boolean isExpired() {
        return msaSession.isExpired();
    }

    /**
     * The API base URL does not depend on the session; its host is the setting onedrive.host.
     */
    @Override
    public String getServiceRoot() {
        return System.getProperty("onedrive.host", "https://api.onedrive.com") + "/v1.0";
    }
}
