package com.cv.filemanager.filemanager.cloud.onedrive;

import android.app.Activity;

import com.onedrive.sdk.authentication.ClientAuthenticatorException;
import com.onedrive.sdk.authentication.IAccountInfo;
import com.onedrive.sdk.authentication.IAuthenticator;
import com.onedrive.sdk.concurrency.IExecutors;
import com.onedrive.sdk.core.OneDriveErrorCodes;
import com.onedrive.sdk.http.IHttpProvider;
import com.onedrive.sdk.logger.ILogger;

/**
 * Signs in to a Microsoft account for the OneDrive client; a subclass names the app's client id and
 * the scopes asked for. The account stays signed in for the life of this object. Signing in needs
 * the Microsoft account (MSA) library, which this build does not include, so login fails with
 * AuthenticationFailure and a silent login finds no account.
 */
public abstract class OneDriveAuthenticator implements IAuthenticator {

    private IExecutors executors;
    private Activity activity;
    private ILogger logger;
    private IAccountInfo accountInfo;

    public abstract String getClientId();

    public abstract String[] getScopes();

    @Override
    public void init(IExecutors executors, IHttpProvider httpProvider, Activity activity, ILogger logger) {
        this.executors = executors;
        this.activity = activity;
        this.logger = logger;
    }

    @Override
    public IAccountInfo login(String emailAddressHint) {
        if (logger != null) {
            logger.logDebug("Login requested for client " + getClientId());
        }
        throw new ClientAuthenticatorException(
                "Microsoft account sign-in is not available in this build (no MSA library)",
                OneDriveErrorCodes.AuthenticationFailure);
    }

    /**
     * The account signed in earlier, or null when there is none.
     */
    @Override
    public IAccountInfo loginSilent() {
        return accountInfo;
    }

    @Override
    public void logout() {
        accountInfo = null;
    }

    @Override
    public IAccountInfo getAccountInfo() {
        return accountInfo;
    }
}
