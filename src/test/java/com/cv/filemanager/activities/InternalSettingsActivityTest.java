/*
 * Checks the report text of InternalSettingsActivity: stored preferences appear as "key: value"
 * lines and derived states are listed, while the PIN_HASH key stays out of it.
 */
package com.cv.filemanager.activities;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.cv.filemanager.R;
import com.cv.filemanager.security.PinLock;
import com.cv.filemanager.utils.SFMApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InternalSettingsActivityTest {

    @Test
    public void listsTheStoredSettingsButNotThePinHash() {
        // Both values are stored before the activity is built, since the report is read right
        // after setup.
        SFMApp.getInstance().getPreferenceStore().putLong("lock_time", 30000L);
        PinLock.setPin("1234");
        InternalSettingsActivity screen = Robolectric.buildActivity(InternalSettingsActivity.class).setup().get();
        String report = ((TextView) screen.findViewById(R.id.internal_report)).getText().toString();
        assertTrue(report.contains("lock_time: 30000"));
        assertTrue(report.contains("PIN lock: true"));
        // No paid state is set in this test, so the report shows false.
        assertTrue(report.contains("Paid user: false"));
        assertFalse(report.contains("PIN_HASH"));
    }
}
