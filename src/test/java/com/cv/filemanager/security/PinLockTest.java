/*
 * Tests the PIN screens and the lock timeout. CustomPinActivity is opened with a type extra for
 * enable, change, disable or unlock; PINs are typed into pin_input and confirmed with pin_ok.
 * PinLock keeps the stored PIN and the locked state that the screens and InternalSettingsActivity
 * read. Enable wants the same PIN twice, change wants the old PIN first, disable wants the current
 * PIN, and an unlock screen finishes only on the right PIN. A resume after more than the lock time
 * starts the unlock screen.
 */
package com.cv.filemanager.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.cv.filemanager.R;
import com.cv.filemanager.activities.InternalSettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PinLockTest {

    private static CustomPinActivity pinScreen(int type) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CustomPinActivity.class)
                .putExtra("type", type);
        return Robolectric.buildActivity(CustomPinActivity.class, intent).setup().get();
    }

    /**
     * Types the text and presses OK as one entry, so a screen that asks twice needs two calls.
     */
    private static void enter(Activity activity, String pin) {
        ((EditText) activity.findViewById(R.id.pin_input)).setText(pin);
        activity.findViewById(R.id.pin_ok).performClick();
    }

    @Test
    public void enableAsksTwiceAndStoresOnlyAMatchingPin() {
        CustomPinActivity enable = pinScreen(CustomPinActivity.TYPE_ENABLE);
        enter(enable, "1234");
        // A second PIN that differs from the first shows the error and stores nothing.
        enter(enable, "9999");
        TextView error = enable.findViewById(R.id.pin_error);
        assertEquals(View.VISIBLE, error.getVisibility());
        assertFalse(PinLock.isPinSet());

        // A two-digit PIN is rejected with the too-short message.
        enter(enable, "12");
        assertEquals(enable.getString(R.string.pin_too_short), error.getText().toString());
        enter(enable, "1234");
        enter(enable, "1234");
        assertTrue(enable.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(enable).getResultCode());
        assertTrue(PinLock.checkPin("1234"));
        assertFalse(PinLock.checkPin("4321"));
    }

    @Test
    public void returningAfterTheLockTimeAsksThePinAndOnlyTheRightPinUnlocks() {
        ActivityController<InternalSettingsActivity> controller =
                Robolectric.buildActivity(InternalSettingsActivity.class).setup();
        // as the settings do once a PIN was set
        PinLock.setPin("2468");
        PinLock.enable(RuntimeEnvironment.getApplication());
        // back within the lock time (default one minute): no PIN
        controller.pause();
        // Thirty seconds is inside the lock time, so resuming starts nothing.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(30));
        controller.resume();
        assertNull(shadowOf(controller.get()).getNextStartedActivity());

        controller.pause();
        // Sixty-one seconds passes the one-minute lock time, so resuming starts the unlock screen
        // and marks PinLock locked.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(61));
        controller.resume();
        Intent asked = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(CustomPinActivity.class.getName(), asked.getComponent().getClassName());
        assertEquals(CustomPinActivity.TYPE_UNLOCK, asked.getIntExtra("type", -1));
        assertTrue(PinLock.isLocked());

        CustomPinActivity unlock = Robolectric.buildActivity(CustomPinActivity.class, asked).setup().get();
        // Back does not close the unlock screen and a wrong PIN keeps it open; only the stored PIN
        // finishes it and clears the lock.
        unlock.onBackPressed();
        assertFalse(unlock.isFinishing());
        enter(unlock, "1111");
        assertFalse(unlock.isFinishing());
        enter(unlock, "2468");
        assertTrue(unlock.isFinishing());
        assertFalse(PinLock.isLocked());
    }

    @Test
    public void aColdStartWithAPinSetAsksForIt() {
        PinLock.setPin("1357");
        // There is no enable call here: a stored PIN alone makes the first activity start ask for
        // it.
        Activity first = Robolectric.buildActivity(InternalSettingsActivity.class).setup().get();
        Intent asked = shadowOf(first).getNextStartedActivity();
        assertEquals(CustomPinActivity.class.getName(), asked.getComponent().getClassName());
    }

    @Test
    public void changeNeedsTheOldPinAndDisableRemovesIt() {
        PinLock.setPin("1111");
        CustomPinActivity change = pinScreen(CustomPinActivity.TYPE_CHANGE);
        // A wrong old PIN keeps the change screen open. After the right old PIN, the new PIN must
        // be entered twice.
        enter(change, "2222");
        assertFalse(change.isFinishing());
        enter(change, "1111");
        enter(change, "5555");
        enter(change, "5555");
        assertEquals(Activity.RESULT_OK, shadowOf(change).getResultCode());
        assertTrue(PinLock.checkPin("5555"));

        CustomPinActivity disable = pinScreen(CustomPinActivity.TYPE_DISABLE);
        // Disable needs the current PIN once and then removes the stored PIN.
        enter(disable, "5555");
        assertEquals(Activity.RESULT_OK, shadowOf(disable).getResultCode());
        assertFalse(PinLock.isPinSet());
    }
}
