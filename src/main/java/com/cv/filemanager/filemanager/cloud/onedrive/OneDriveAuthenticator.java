/*
 * Bridges the OneDrive SDK's authenticator interface to the MSA LiveAuthClient. init stores the
 * SDK's helpers and makes the client. login and loginSilent turn a LiveConnectSession into an
 * OneDriveAuthProvider that is kept as the current account, and logout clears it. init must come
 * before the other calls, since they all use the client it makes.
 */
package com.cv.filemanager.filemanager.cloud.onedrive;

import android.app.Activity;

import com.cv.filemanager.utils.SFMApp;
import com.microsoft.services.msa.LiveAuthClient;
import com.microsoft.services.msa.LiveConnectSession;
import com.onedrive.sdk.authentication.ClientAuthenticatorException;
import com.onedrive.sdk.authentication.IAccountInfo;
import com.onedrive.sdk.authentication.IAuthenticator;
import com.onedrive.sdk.concurrency.IExecutors;
import com.onedrive.sdk.core.OneDriveErrorCodes;
import com.onedrive.sdk.http.IHttpProvider;
import com.onedrive.sdk.logger.ILogger;

import java.util.Arrays;

/**
 * Signs in to a Microsoft account for the OneDrive client; a subclass names the app's client id and
 * the scopes asked for. The Microsoft account (MSA) library signs in and keeps the sign-in, so a new
 * authenticator's silent login finds the account; the account info is an OneDriveAuthProvider.
 */
public abstract class OneDriveAuthenticator implements IAuthenticator {

    private IExecutors executors;
    private Activity activity;
    private ILogger logger;
    private IAccountInfo accountInfo;
    /**
     * Made in init with the subclass's client id; null until then.
     */
    private LiveAuthClient authClient;

    public abstract String getClientId();

    public abstract String[] getScopes();

    @Override
    public void init(IExecutors executors, IHttpProvider httpProvider, Activity activity, ILogger logger) {
        this.executors = executors;
        this.activity = activity;
        this.logger = logger;
        this.authClient = new LiveAuthClient(SFMApp.getInstance(), getClientId());
    }

    @Override
    public IAccountInfo login(String emailAddressHint) {
        // The logger may be null when init was given none.
        if (logger != null) {
            logger.logDebug("Login requested for client " + getClientId());
        }
        // The interactive sign-in runs on the activity given to init and asks for the subclass's
        // scopes; a null session becomes an authentication failure the SDK understands.
        LiveConnectSession session = authClient.login(activity, Arrays.asList(getScopes()));
        if (session == null) {
            throw new ClientAuthenticatorException("Microsoft account sign-in failed",
                    OneDriveErrorCodes.AuthenticationFailure);
        }
        accountInfo = new OneDriveAuthProvider(this, session, logger);
        return accountInfo;
    }

    /**
     * The account signed in earlier, or null when there is none.
     */
    @Override
    public IAccountInfo loginSilent() {
        LiveConnectSession session = authClient.loginSilent();
        // A failed silent login also clears any account kept from before.
        accountInfo = session == null ? null : new OneDriveAuthProvider(this, session, logger);
        return accountInfo;
    }

    @Override
    public void logout() {
        authClient.logout();
        // After logout, getAccountInfo gives null until the next login.
        accountInfo = null;
    }

    @Override
    public IAccountInfo getAccountInfo() {
        return accountInfo;
    }
}
