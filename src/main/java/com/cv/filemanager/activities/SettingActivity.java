/*
 * Shows the settings screen and, for as long as the activity lives, listens to the default shared
 * preferences. When the cache size key changes, it trims the cache right away. The listener is
 * registered at the end of onCreate and removed in onDestroy, so the two calls must stay paired.
 */
package com.cv.filemanager.activities;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.appcompat.widget.Toolbar;

import com.cv.filemanager.R;
import com.cv.filemanager.operation.CacheHandlerIntentService;
import com.cv.filemanager.preferences.SettingsFragment;

/**
 * Hosts the settings screen ({@link SettingsFragment}). While it is open, a new cache size limit
 * trims the cache to it at once.
 */
public class SettingActivity extends BaseActivity
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        ColorSettingsPreferences.setupToolbar(this, (Toolbar) findViewById(R.id.settings_toolbar),
                R.string.settings_title);
        // This runs only on a fresh start. After a recreation the fragment manager restores the
        // existing fragment, and replacing it again would throw away its state.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(R.id.settings_container, new SettingsFragment())
                    .commit();
        }
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onDestroy() {
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (CacheHandlerIntentService.KEY_CACHE_SIZE.equals(key)) {
            CacheHandlerIntentService.trimCache(this);
        }
    }
}
