/*
 * Opens InAppActivity with the billing helper's owned items set through
 * IabHelper.setOwnedSkusForTests, then checks the pro button's label and SFMApp.isPremium. After
 * each test the owned list is emptied and the static SFMApp.cachedDonationState is cleared, so one
 * test's premium state cannot carry into the next.
 */
package com.cv.filemanager.proApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.Button;

import com.cv.filemanager.R;
import com.cv.filemanager.proApp.billing.IabHelper;
import com.cv.filemanager.utils.SFMApp;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class InAppActivityTest {

    @After
    public void reset() {
        IabHelper.setOwnedSkusForTests(Collections.<String>emptyList());
        SFMApp.cachedDonationState = null;
    }

    private Button proButton(InAppActivity activity) {
        // Searching from pro_container picks the donate button of the pro item.
        return activity.findViewById(R.id.pro_container).findViewById(R.id.btn_donate);
    }

    @Test
    public void buyingFailsAndTheAppStaysUnpaid() {
        InAppActivity activity = Robolectric.buildActivity(InAppActivity.class).setup().get();
        // Idling lets the work posted during setup finish before the button is read.
        ShadowLooper.idleMainLooper();

        proButton(activity).performClick();
        ShadowLooper.idleMainLooper();

        assertFalse(SFMApp.isPremium());
        assertEquals(activity.getString(R.string.buy), proButton(activity).getText().toString());
    }

    @Test
    public void anItemTheStoreReportsOwnedMakesThePremiumState() {
        // The pro item is reported as owned before the activity opens, so the donated label must
        // show without any click.
        IabHelper.setOwnedSkusForTests(Collections.singletonList("com.cv.filemanager_pro"));
        InAppActivity activity = Robolectric.buildActivity(InAppActivity.class).setup().get();
        ShadowLooper.idleMainLooper();

        assertEquals(activity.getString(R.string.donated), proButton(activity).getText().toString());
        assertTrue(SFMApp.isPremium());
    }
}
