/*
 * Drives FeedbackDialog from a settings activity. Text typed into the dialog and a tap on its
 * positive button must start a chooser that wraps a SENDTO mail intent. The body of that mail
 * begins with the typed message and also contains MODEL and SDK lines.
 */
package com.cv.filemanager.feedback;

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
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class FeedbackDialogTest {

    @Test
    public void sendOpensAMailToSupportWithTheMessageAndDeviceInfo() {
        Activity activity = Robolectric.buildActivity(InternalSettingsActivity.class).setup().get();
        MaterialDialog dialog = FeedbackDialog.show(activity);
        dialog.getInputEditText().setText("The grid is too small");
        // Pending main-thread work runs before the tap, so the dialog is settled when the button
        // is pressed.
        ShadowLooper.idleMainLooper();
        dialog.getActionButton(DialogAction.POSITIVE).performClick();

        // The mail intent is nested in the chooser as EXTRA_INTENT and is unwrapped here; the
        // recipient is read from the scheme-specific part of its data URI.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("support@vendor.example", mail.getData().getSchemeSpecificPart());
        String text = mail.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text.startsWith("The grid is too small"));
        assertTrue(text.contains("MODEL: "));
        assertTrue(text.contains("SDK: "));
    }
}
