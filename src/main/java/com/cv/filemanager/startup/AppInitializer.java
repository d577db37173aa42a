/*
 * Holds one static call that turns on AppCompat's loading of vector drawables from resources for
 * the whole process; calling it again repeats the same setting.
 */
package com.cv.filemanager.startup;

import androidx.appcompat.app.AppCompatDelegate;

/**
 * Process-wide set-up the file browser needs before its first view exists (run from its class
 * initialiser).
 */
public class AppInitializer {

    private AppInitializer() {
    }

    /**
     * The list icons are vector drawables set with setImageResource and as compound drawables;
     * on API 21-23 AppCompat inflates them only with this switch on.
     */
    public static void init() {
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }
}
