/*
 * Checks the About dialog opened over InternalSettingsActivity: it is showing, its text starts
 * with the version line, and its neutral button starts a browser view intent for the site address.
 */
package com.cv.filemanager.about;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.cv.filemanager.activities.InternalSettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AboutScreenTest {

    @Test
    public void showsTheVersionAndOpensTheWebsite() {
        Activity activity = Robolectric.buildActivity(InternalSettingsActivity.class).setup().get();
        // show returns the dialog, so the test reads its content view and buttons directly.
        MaterialDialog dialog = AboutScreen.show(activity);
        assertTrue(dialog.isShowing());
        assertTrue(dialog.getContentView().getText().toString().startsWith("Version 1.0"));

        dialog.getActionButton(DialogAction.NEUTRAL).performClick();
        // Robolectric records started activities instead of launching them, and this reads the one
        // the button started.
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://www.vendor.example/", browser.getData().toString());
    }
}
