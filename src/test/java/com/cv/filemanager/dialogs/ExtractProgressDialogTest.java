/*
 * Checks the password round trip of an archive extraction. An ExtractOperation is registered under
 * an id and already holds a RequestPwdException. ExtractProgressDialog, opened for that id, must
 * ask for a password, store what is typed in the operation and start the extract service again for
 * the same operation. The test and the dialog share the operation only through the static map
 * returned by ArchiveExtractIntentService.getOperations().
 */
package com.cv.filemanager.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.cv.filemanager.R;
import com.cv.filemanager.database.SFile;
import com.cv.filemanager.filemanager.SFMException;
import com.cv.filemanager.operation.ArchiveExtractIntentService;
import com.cv.filemanager.operation.ArchiveExtractIntentService.ExtractOperation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ExtractProgressDialogTest {

    @Test
    public void anArchiveThatNeedsAPasswordIsExtractedAgainWithTheOneTyped() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ExtractOperation op = new ExtractOperation(new SFile().setName("locked.zip"), new SFile(), null, null, null);
        op.finished = true; // the service ended: the archive is encrypted
        op.error = new SFMException.RequestPwdException(null);
        // 12 is the key the dialog is given to look the operation up; the restarted service intent
        // must carry a key that maps back to this same object.
        ArchiveExtractIntentService.getOperations().put(12, op);

        ExtractProgressDialog.newInstance(activity.getSupportFragmentManager(), 12)
                .show(activity.getSupportFragmentManager(), ExtractProgressDialog.class.getName());
        // Idling the main looper lets the fragment show and react to the finished, failed
        // operation, which brings up the password prompt checked next.
        shadowOf(Looper.getMainLooper()).idle();

        MaterialDialog ask = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.archive_password_required), ask.getContentView().getText().toString());
        ask.getInputEditText().setText("secret");
        ask.getActionButton(DialogAction.POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("secret", op.password);
        // The restart is read from the activity shadow. The EXTRA_ID lookup defaults to -1, so a
        // missing extra finds no operation and fails the assertion.
        Intent started = shadowOf(activity).getNextStartedService();
        assertNotNull(started);
        assertEquals(op, ArchiveExtractIntentService.getOperations().get(started.getIntExtra("EXTRACT_ID", -1)));
    }
}
