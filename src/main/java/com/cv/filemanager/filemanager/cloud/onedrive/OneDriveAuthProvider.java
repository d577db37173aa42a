package com.cv.filemanager.filemanager.cloud.onedrive;

import com.microsoft.services.msa.g_2;

/**
 * OneDrive account info backed by an MSA session.
 */
public class OneDriveAuthProvider implements com.onedrive.sdk.authentication.c_2 {

    /** Authenticator used to obtain a fresh session when refreshing. */
    private final OneDriveAuthenticator session;

    /** MSA authentication session for retrieving access tokens. */
    private g_2 msaSession;

    /** Logger for messages from this provider. */
    private final c.f.a.c.b_2 logger;

    /**
     * Constructs a new OneDriveAuthProvider.
     *
     * @param session   the authenticator used for refreshing the session
     * @param initialSessionData the initial session data.
     * @param logger    the logger for messages from this provider
     */
    public OneDriveAuthProvider(final OneDriveAuthenticator session,
                                final g_2 initialSessionData,
                                final c.f.a.c.b_2 logger) {
        // The refresh method replaces this field later, so it must stay non-final.
        this.session = session;
        this.msaSession = initialSessionData;
        this.logger = logger;
    }

    @Override
    public String b() {
        return msaSession.a();
    }

    @Override
    public com.onedrive.sdk.authentication.a_2 c() {
        return com.onedrive.sdk.authentication.a_2.MicrosoftAccount;
    }

    /**
     * Takes the session from a provider freshly built by the authenticator. session.b() must
     * return an OneDriveAuthProvider, or the cast throws ClassCastException.
     */
    @Override
    public void a() {
        logger.a("Refreshing access token...");
        msaSession = ((OneDriveAuthProvider) session.b()).msaSession;
    }

    /**
     * Checks whether the authentication provider session has expired.
     *
     * @return true if the authentication provider has expired.
     */
    @Override
    public boolean d() {
        return msaSession.c();
    }

    /**
     * The API base URL is fixed here and does not depend on the session.
     */
    @Override
    public String e() {
        return "https://api.onedrive.com/v1.0";
    }
}
