/*
 * Stand-in for the Box Android Content SDK (com.box:box-android-sdk, not served by Maven Central).
 * Only the members the app calls. Box cannot be reached from this build: signing in reports a
 * failure to the session's listener, and every request fails with a BoxException.
 */
package com.box.androidsdk.content.models;

import android.content.Context;

import com.box.androidsdk.content.BoxException;
import com.box.androidsdk.content.auth.BoxAuthentication;

/**
 * The signed-in Box user whose id is given (null: the user picks an account). Without the SDK no
 * user is ever signed in: authenticate() reports a failure to the listener.
 */
public class BoxSession {

    private final String userId;
    private BoxAuthentication.AuthListener listener;

    public BoxSession(Context context, String userId) {
        this.userId = userId;
    }

    public void setSessionAuthListener(BoxAuthentication.AuthListener listener) {
        this.listener = listener;
    }

    public void authenticate(Context context) {
        if (listener != null) {
            listener.onAuthFailure(null, new BoxException("Box is not available in this build (no Box SDK)"));
        }
    }

    public String getUserId() {
        return userId;
    }

    /** The signed-in user, or null when there is none. */
    public BoxUser getUser() {
        return null;
    }
}
