package com.cv.filemanager.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.cv.filemanager.activities.MainActivity;
import com.cv.filemanager.database.SMBConnection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SmbConnectionDialogTest {

    @Test
    public void savedFormBecomesAConnectionWithItsSmbUrl() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        SmbConnectionDialog form = new SmbConnectionDialog(activity);
        form.showConnectionDialog(null);
        form.nameField.setText("nas");
        form.ipField.setText("192.168.1.5");
        form.domainField.setText("WORK");
        form.usernameField.setText("john doe");
        form.passwordField.setText("p@ss");
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();

        List<SMBConnection> saved = activity.dbHelper.getSMBConnections();
        assertEquals(1, saved.size());
        assertEquals("nas", saved.get(0).getConName());
        assertEquals("john doe", saved.get(0).getUsername());
        // a space is sent as %20 (jcifs decodes only %XX), the domain's ';' is encoded too
        assertEquals("smb://WORK%3Bjohn%20doe:p%40ss@192.168.1.5/",
                form.buildSmbUrl(new String[]{"192.168.1.5", "john doe", "p@ss", "WORK"}, false).getPath());
        assertEquals("smb://192.168.1.5/",
                form.buildSmbUrl(new String[]{"192.168.1.5", "x", "y", ""}, true).getPath());
    }

    @Test
    public void userNameWithColonIsNotSaved() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        SmbConnectionDialog form = new SmbConnectionDialog(activity);
        form.showConnectionDialog(null);
        form.nameField.setText("nas");
        form.ipField.setText("192.168.1.5");
        form.usernameField.setText("a:b");
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        dialog.getActionButton(DialogAction.POSITIVE).performClick();

        assertTrue(activity.dbHelper.getSMBConnections().isEmpty());
        assertTrue(dialog.isShowing());
        assertEquals(form.usernameError, String.valueOf(form.usernameLayout.getError()));
    }
}
