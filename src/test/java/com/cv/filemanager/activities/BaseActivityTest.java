/*
 * Checks that BaseActivity's static rootModeEnabled flag is read again from the rootmode
 * preference each time an activity is created.
 */
package com.cv.filemanager.activities;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {

    @Test
    public void rootModeFlagFollowsTheRootModeSettingOnEachStart() {
        // commit, unlike apply, writes before returning, so create reads the new value.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putBoolean("rootmode", true).commit();
        Robolectric.buildActivity(BaseActivity.class).create();
        assertTrue(BaseActivity.rootModeEnabled);

        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putBoolean("rootmode", false).commit();
        // The second create, after switching to false, shows the static flag is reassigned each
        // time and not kept from the first.
        Robolectric.buildActivity(BaseActivity.class).create();
        assertFalse(BaseActivity.rootModeEnabled);
    }
}
