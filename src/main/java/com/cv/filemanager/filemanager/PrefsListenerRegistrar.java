/*
 * Registers listeners on the default SharedPreferences of the application context, so that they
 * hear every change to the app's settings.
 */
package com.cv.filemanager.filemanager;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.cv.filemanager.utils.SFMApp;

/**
 * Lets objects follow changes of the app's settings (the default SharedPreferences, the file the
 * app's PreferenceStore writes).
 */
public final class PrefsListenerRegistrar {

    private PrefsListenerRegistrar() {
    }

    /**
     * Registers listener for later changes. SharedPreferences holds listeners only weakly, so the
     * caller keeps a reference to it for as long as it wants the calls.
     */
    public static void registerPrefsListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        // Nothing here unregisters; a listener stops being called only once it is no longer
        // referenced and has been collected.
        PreferenceManager.getDefaultSharedPreferences(SFMApp.getAppContext())
                .registerOnSharedPreferenceChangeListener(listener);
    }
}
