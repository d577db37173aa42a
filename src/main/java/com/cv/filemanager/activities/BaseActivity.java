/*
 * Base for the app's activities. It wraps the base context with the saved locale, sets the stored
 * theme before any view exists, and records the theme key it was built with. onResume compares
 * that key with the current stored one and recreates the activity when they differ. It also reads
 * the root-mode preference into a static flag on every creation.
 */
package com.cv.filemanager.activities;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AppCompatActivity;

import com.cv.filemanager.filemanager.LocaleHelper;

/**
 * Base of the app's activities: it applies the chosen language and theme, and holds the root-mode
 * flag: the settings switch ("rootmode") writes it, and DrawerController opens or releases the root
 * shell by it.
 */
public class BaseActivity extends AppCompatActivity {

    /**
     * Root mode is on; read from the "rootmode" preference when an activity is created.
     */
    public static boolean rootModeEnabled;

    /**
     * The theme choices the activity was made with, to tell when they have changed.
     */
    private String themeKey;

    /**
     * The app language chosen in the settings.
     */
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(LocaleHelper.applySavedLocale(base));
    }

    /**
     * The chosen theme is set before the views are made.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate, while no view or window decor exists yet;
        // setting it later would not restyle views already made.
        ColorSettingsPreferences.applyTheme(this);
        // Remembered per instance, so each activity on return compares against the theme it was
        // itself built with.
        themeKey = ColorSettingsPreferences.getThemeKey();
        super.onCreate(savedInstanceState);
        // Static, so the value read by the most recently created activity is the one every
        // activity sees.
        rootModeEnabled = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("rootmode", false);
    }

    /**
     * Built again on return when the theme was changed meanwhile (in the settings).
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (needsRebuild()) {
            // recreate runs onCreate again, where applyTheme applies the new choices and a new key
            // is recorded, so this does not repeat on the next resume.
            recreate();
        }
    }

    protected boolean needsRebuild() {
        // Any change to dark mode, primary or accent yields a different key string, so one string
        // comparison covers all three.
        return !ColorSettingsPreferences.getThemeKey().equals(themeKey);
    }
}
