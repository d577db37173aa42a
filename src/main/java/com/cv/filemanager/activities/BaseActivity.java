package com.cv.filemanager.activities;

import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of the app's activities. It holds the root-mode flag: the settings switch ("rootmode")
 * writes it, and DrawerController opens or releases the root shell by it.
 */
public class BaseActivity extends AppCompatActivity {

    /**
     * Root mode is on; read from the "rootmode" preference when an activity is created.
     */
    public static boolean rootModeEnabled;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        rootModeEnabled = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("rootmode", false);
    }
}
