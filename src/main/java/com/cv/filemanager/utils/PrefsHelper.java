/*
 * Makes the stored PIN-lock check box agree with whether a PIN is set, and writes the preference
 * only when the two differ; the store is reached through SFMApp, so the application's onCreate
 * must have run first.
 */
package com.cv.filemanager.utils;

import com.cv.filemanager.security.PinLock;
import com.cv.filemanager.smb.PreferenceStore;

/**
 * Brings the stored settings in line before the settings screen shows them.
 */
public final class PrefsHelper {

    /** The "PIN lock" check box of the settings screen. */
    public static final String KEY_ENABLE_LOCK = "enable_lock";

    private PrefsHelper() {
    }

    /**
     * The PIN lock check box shows whether a PIN is really set: the box is only a view of the
     * lock, which CustomPinActivity turns on and off.
     */
    public static void init() {
        PreferenceStore store = SFMApp.getInstance().getPreferenceStore();
        boolean pinSet = PinLock.isPinSet();
        if (store.getBoolean(KEY_ENABLE_LOCK, false) != pinSet) {
            store.putBoolean(KEY_ENABLE_LOCK, pinSet);
        }
    }
}
