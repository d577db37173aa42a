/*
 * Shows the exit dialog on an InternalSettingsActivity with the config that ExitDialog.loadConfig
 * returns. It checks three behaviours in order: the content text, the rate button and the exit
 * button.
 */
package com.cv.filemanager.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.cv.filemanager.activities.InternalSettingsActivity;
import com.cv.filemanager.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExitDialogTest {

    @Test
    public void showsTheContentRateOpensTheStoreAndExitFinishes() {
        Activity activity = Robolectric.buildActivity(InternalSettingsActivity.class).setup().get();
        MainActivity.ExitDialogConfig config = ExitDialog.loadConfig(activity);
        MaterialDialog dialog = ExitDialog.show(activity, config);
        assertEquals(config.getContent(), dialog.getContentView().getText().toString());

        dialog.getActionButton(DialogAction.NEUTRAL).performClick();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=com.cv.filemanager", store.getData().toString());
        assertFalse(activity.isFinishing());

        // A new dialog is shown for the exit check, and its positive button must finish the
        // activity.
        ExitDialog.show(activity, config).getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue(activity.isFinishing());
    }
}
