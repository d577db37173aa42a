/*
 * Stand-in for the Box Android Content SDK (com.box:box-android-sdk, not served by Maven Central).
 * Only the members the app calls. It does the work over a folder that stands for Box (BoxStore):
 * the sign-in page signs in an account of that folder, and requests act on its files.
 */
package com.box.androidsdk.content.auth;

import com.box.androidsdk.content.models.BoxUser;

public class BoxAuthentication {

    /** Told when a session signs in, refreshes, fails or signs out. */
    public interface AuthListener {
        void onRefreshed(BoxAuthenticationInfo info);

        void onAuthCreated(BoxAuthenticationInfo info);

        void onAuthFailure(BoxAuthenticationInfo info, Exception ex);

        void onLoggedOut(BoxAuthenticationInfo info, Exception ex);
    }

    /** The tokens and user of a signed-in session. */
    public static class BoxAuthenticationInfo {
        private BoxUser user;

        public BoxUser getUser() {
            return user;
        }
    }
}
