/*
 * Stand-in for the Box Android Content SDK (com.box:box-android-sdk, not served by Maven Central).
 * Only the members the app calls. It does the work over a folder that stands for Box (BoxStore):
 * the sign-in page signs in an account of that folder, and requests act on its files.
 */
package com.box.androidsdk.content.models;

import android.content.Context;
import android.content.SharedPreferences;

import com.box.androidsdk.content.BoxException;
import com.box.androidsdk.content.auth.BoxAuthentication;

/**
 * The signed-in Box user whose id is given (null: the user signs in with authenticate). The users
 * signed in on this device are kept in the app's preferences, as the SDK's auth store keeps them, so
 * a new session of the same id is signed in again.
 */
public class BoxSession {

    private final SharedPreferences signedIn;
    private String userId;
    private BoxUser user;
    private BoxAuthentication.AuthListener listener;

    public BoxSession(Context context, String userId) {
        this.signedIn = context.getSharedPreferences("box_auth", Context.MODE_PRIVATE);
        this.userId = userId;
        if (userId != null && signedIn.getBoolean(userId, false)) {
            user = BoxStore.user(userId);
        }
    }

    public void setSessionAuthListener(BoxAuthentication.AuthListener listener) {
        this.listener = listener;
    }

    /** The sign-in page (a stand-in): signs in the store's account and tells the listener. */
    public void authenticate(Context context) {
        user = BoxStore.firstUser();
        if (user == null) {
            listener.onAuthFailure(null, new BoxException("No Box account to sign in", 401));
            return;
        }
        userId = user.getId();
        signedIn.edit().putBoolean(userId, true).apply();
        listener.onAuthCreated(null);
    }

    public String getUserId() {
        return userId;
    }

    /** The signed-in user, or null when there is none. */
    public BoxUser getUser() {
        return user;
    }
}
