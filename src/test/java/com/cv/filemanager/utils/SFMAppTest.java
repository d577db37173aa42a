/*
 * Checks that SFMApp's accessors all work on one PreferenceStore over the default preferences. It
 * also checks that isPremium reads the IS_DONATED flag once and then answers from the static
 * cachedDonationState.
 */
package com.cv.filemanager.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.cv.filemanager.smb.PreferenceStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SFMAppTest {

    @Test
    public void oneStoreUnderEveryNameAndOverTheDefaultPreferences() {
        SFMApp app = (SFMApp) RuntimeEnvironment.getApplication();
        assertSame(app, SFMApp.getInstance());

        // Values are written through two accessors and read through a third and through a fresh
        // store, so all four must see the same preferences.
        app.getPreferences().put("lock_time", 10000L);
        app.getPrefs().put("SELECTED_LANGUAGE_KEY", "pt-rBR");

        // The 60000 default is ignored because the key exists.
        assertEquals(10000L, app.getPreferenceStore().getLong("lock_time", 60000L));
        PreferenceStore fresh = new PreferenceStore(app);
        assertEquals("pt-rBR", fresh.getString("SELECTED_LANGUAGE_KEY", null));
        assertEquals(10000L, fresh.get("lock_time", 0L));
    }

    @Test
    public void premiumOnlyOnceAPurchaseIsRecorded() {
        SFMApp app = (SFMApp) RuntimeEnvironment.getApplication();
        // Clearing the cache forces the next isPremium call to read the preferences.
        SFMApp.cachedDonationState = null;
        assertFalse(SFMApp.isPremium());

        app.getPreferences().putBoolean(SFMApp.IS_DONATED, true);
        // Still false: the previous call cached false, so the flag written after it is not seen.
        assertFalse("read once, then cached", SFMApp.isPremium());
        SFMApp.cachedDonationState = null;
        assertTrue(SFMApp.isPremium());
        // Cleared again so that a cached true does not carry into code that runs later in this
        // process.
        SFMApp.cachedDonationState = null;
    }
}
