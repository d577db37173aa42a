/*
 * Drives the real SMB screen of MainActivity against the running loopback Samba server and checks
 * each result both in the UI and in the server's folder on disk. Helpers open the screen from the
 * drawer, fill in and submit the MaterialDialog forms, and find rows in the RecyclerView. Other
 * helpers pump the main looper while they wait for the browser fragment that a connect opens and
 * for its listing. A test must call openSmbScreen before add or connectionRow, and openShare or
 * waitForBrowser before it uses browser.
 */
package com.cv.filemanager.smb;

import static com.cv.filemanager.filemanager.cloud.CloudScreens.answer;
import static com.cv.filemanager.filemanager.cloud.CloudScreens.browse;
import static com.cv.filemanager.filemanager.cloud.CloudScreens.find;
import static com.cv.filemanager.filemanager.cloud.CloudScreens.copy;
import static com.cv.filemanager.filemanager.cloud.CloudScreens.idle;
import static com.cv.filemanager.filemanager.cloud.CloudScreens.opened;
import static com.cv.filemanager.filemanager.cloud.CloudScreens.paste;
import static com.cv.filemanager.filemanager.cloud.CloudScreens.readFrom;
import static com.cv.filemanager.filemanager.cloud.CloudScreens.rowMenu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.cv.filemanager.R;
import com.cv.filemanager.activities.MainActivity;
import com.cv.filemanager.browser.FileBrowserFragment;
import com.cv.filemanager.browser.Screens;
import com.cv.filemanager.database.SFile;
import com.cv.filemanager.database.SMBConnection;
import com.cv.filemanager.drawer.StorageDrawerItem;
import com.mikepenz.materialdrawer.model.ExpandableDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

/**
 * The SMB screen against the loopback Samba (.ci/loopback-servers.sh): share "share" of smbuser
 * over $SERVERS_DIR/smbshare. What the tests make there is named with their own prefix and
 * removed after each test.
 */
@RunWith(RobolectricTestRunner.class)
public class SmbShareTest {

    /**
     * The share's folder on this machine, read directly to check what the app did over SMB;
     * SERVERS_DIR overrides the default location.
     */
    private static final File SHARE = new File(System.getenv().getOrDefault("SERVERS_DIR", "/tmp/loopback-servers"), "smbshare");
    /**
     * A per-instance prefix from nanoTime, so tearDown removes only what this test made in the
     * shared folder.
     */
    private final String own = "smbtest" + System.nanoTime() + "-";
    private File local;
    private MainActivity activity;
    private SmbConnectionsFragment screen;
    private FileBrowserFragment browser;

    @Before
    public void setUp() {
        local = new File(Environment.getExternalStorageDirectory(), own + "local");
        local.mkdirs();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        for (File f : SHARE.listFiles()) {
            if (f.getName().startsWith(own)) {
                FileUtils.deleteQuietly(f);
            }
        }
    }

    /** Opens the SMB screen from the drawer. */
    private void openSmbScreen() {
        // Opening drawer item 58 must leave SmbConnectionsFragment as the current fragment, and
        // the cast below relies on that.
        activity.drawerController.openDrawerItem(58, true);
        idle();
        screen = (SmbConnectionsFragment) activity.getCurrentFragment();
    }

    private static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
        // Each round pumps the main looper and then sleeps 10 ms, which gives background work
        // about 30 seconds. The condition is checked once more afterwards so that the assert names
        // what never happened.
        for (int i = 0; i < 3000 && !done.getAsBoolean(); i++) {
            idle();
            Thread.sleep(10);
        }
        assertTrue(what, done.getAsBoolean());
    }

    private MaterialDialog dialog() {
        // The cast assumes the latest dialog Robolectric saw shown is a MaterialDialog.
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    private static void type(View in, int id, String text) {
        ((EditText) in.findViewById(id)).setText(text);
    }

    /** Fills the add form and saves it; returns the form. */
    private MaterialDialog add(String name, String ip, String user, String password) {
        // The add button opens a blank form. The form is returned after the positive click so
        // callers can see whether validation kept it open.
        screen.fabAdd.performClick();
        MaterialDialog form = dialog();
        type(form.getView(), R.id.smb_con_name_field, name);
        type(form.getView(), R.id.smb_con_ip_field, ip);
        type(form.getView(), R.id.smb_con_username_field, user);
        type(form.getView(), R.id.smb_con_pwd_field, password);
        form.getActionButton(DialogAction.POSITIVE).performClick();
        idle();
        return form;
    }

    /** Stores a connection as an earlier run of the app left it. */
    private void save(String name, String ip) {
        SMBConnection connection = new SMBConnection();
        connection.setConName(name);
        connection.setIpAddr(ip);
        activity.dbHelper.addEditSMBConnection(connection);
    }

    /** The SMB screen's row showing this name, or null. */
    private View connectionRow(String name) {
        // Rows exist as child views only after layout, so the screen is laid out first; only rows
        // that are currently attached are searched.
        Screens.layOut(screen.getView());
        for (int i = 0; i < screen.recyclerView.getChildCount(); i++) {
            View row = screen.recyclerView.getChildAt(i);
            if (name.contentEquals(((TextView) row.findViewById(R.id.name_text)).getText())) {
                return row;
            }
        }
        return null;
    }

    /** Waits for the browser that a connect or a drawer tap opened and its listing. */
    private void waitForBrowser() throws InterruptedException {
        // A connect switches fragments in the background, so this waits for the browser to become
        // current before it reads the list.
        waitFor("the share opened", () -> activity.getCurrentFragment() instanceof FileBrowserFragment);
        browser = (FileBrowserFragment) activity.getCurrentFragment();
        Screens.waitForList(browser);
    }

    private void open(String name) throws InterruptedException {
        Screens.row(browser, name).performClick();
        Screens.waitForList(browser);
    }

    /** Adds the connection with the right password, connects and opens the share. */
    private void openShare() throws InterruptedException {
        openSmbScreen();
        add("nas", "127.0.0.1", "smbuser", "smbpass1");
        // At this level the browser lists the server's shares, among them share and public; open
        // then steps into share.
        connectionRow("nas").performClick();
        waitForBrowser();
        open("share");
    }

    private boolean listed(String name) {
        // Looks at the browser's loaded SFile list, not at the drawn rows.
        for (SFile f : browser.files) {
            if (name.equals(f.getName())) {
                return true;
            }
        }
        return false;
    }

    /** Pulls the list down and waits until it shows the name. */
    private void refresh(String name) throws InterruptedException {
        // A file made on disk without the app only shows after a reload, so this reloads and waits
        // for the name.
        browser.refreshList(true, true);
        waitFor(name + " listed", () -> listed(name));
        Screens.waitForList(browser);
    }

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void anEmptyIpIsRefusedAndAConnectionIsAdded() {
        openSmbScreen();
        // With an empty IP the form must stay open and nothing is stored; the same form is then
        // corrected and submitted again.
        MaterialDialog form = add("nas", "", "smbuser", "smbpass1");
        assertTrue(form.isShowing());
        assertTrue(activity.dbHelper.getSMBConnections().isEmpty());

        type(form.getView(), R.id.smb_con_ip_field, "127.0.0.1");
        form.getActionButton(DialogAction.POSITIVE).performClick();
        idle();
        assertFalse(form.isShowing());
        assertEquals("127.0.0.1", activity.dbHelper.getSMBConnections().get(0).getIpAddr());
        assertEquals("127.0.0.1", ((TextView) connectionRow("nas").findViewById(R.id.ip_text)).getText().toString());
    }

    @Test
    public void aSavedAddressTheSmbLibraryRefusesIsReported() {
        // An address with a non-numeric port is saved as it is. Connecting to it must show the
        // invalid-login message somewhere in the window.
        save("bad", "127.0.0.1:port");
        openSmbScreen();

        connectionRow("bad").performClick();
        idle();

        assertNotNull(find(activity.getWindow().getDecorView(), TextView.class,
                activity.getString(R.string.invalid_smb_login_message2)));
    }

    @Test
    public void savedConnectionsAreListedWhenTheScreenIsRestoredInANewProcess() {
        // The connection is in the database before the first activity starts. That activity's
        // state is saved into a Bundle and handed to a second activity, which must come back on
        // the SMB screen with the saved connection loaded.
        save("nas", "127.0.0.1");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        openSmbScreen();
        Bundle state = new Bundle();
        controller.saveInstanceState(state);

        activity = Robolectric.buildActivity(MainActivity.class).setup(state).get();
        idle();

        screen = (SmbConnectionsFragment) activity.getCurrentFragment();
        assertEquals("nas", screen.connections.get(0).getConName());
    }

    @Test
    public void aWrongPasswordAsksAgainAndTheRightOneListsTheShare() throws Exception {
        openSmbScreen();
        add("nas", "127.0.0.1", "smbuser", "wrong");
        connectionRow("nas").performClick();
        // The credentials prompt uses the same form layout with the IP field's layout hidden,
        // which is how it is told apart from the add form.
        waitFor("the credentials prompt", () -> ShadowDialog.getLatestDialog() instanceof MaterialDialog
                && dialog().isShowing() && dialog().getView().findViewById(R.id.smb_con_ip_layout).getVisibility() == View.GONE);
        MaterialDialog prompt = dialog();
        type(prompt.getView(), R.id.smb_con_username_field, "smbuser");
        type(prompt.getView(), R.id.smb_con_pwd_field, "smbpass1");
        prompt.getActionButton(DialogAction.POSITIVE).performClick();

        // After the right password the browser shows the server's shares. Both share and public
        // must be there, and share must contain docs.
        waitForBrowser();
        assertTrue(listed("share"));
        assertTrue(listed("public"));
        open("share");
        assertTrue(listed("docs"));
        // The password typed into the prompt replaces the wrong one that was stored.
        assertEquals("smbpass1", activity.dbHelper.getSMBConnections().get(0).getPwd());
    }

    @Test
    public void aFolderIsCreatedRenamedAndDeletedOnTheShare() throws Exception {
        openShare();
        // The folder menu option asks for a name, and answer enters it into the R.id.filename
        // field.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.folder));
        answer(R.id.filename, own + "new");
        // The folder is checked on the server's disk first; then the list is refreshed so its row
        // exists for the row menu.
        waitFor("the folder on the server", () -> new File(SHARE, own + "new").isDirectory());
        refresh(own + "new");

        rowMenu(browser, own + "new", R.string.rename);
        answer(R.id.input, own + "renamed");
        // The rename must move the folder, so the old name must be gone as well.
        waitFor("the folder renamed", () -> new File(SHARE, own + "renamed").isDirectory());
        assertFalse(new File(SHARE, own + "new").exists());
        refresh(own + "renamed");

        rowMenu(browser, own + "renamed", R.string.row_delete);
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        // Nothing waits after this call, so the deletion must be complete once
        // Screens.runStartedServices returns.
        Screens.runStartedServices();
        assertFalse(new File(SHARE, own + "renamed").exists());
    }

    @Test
    public void aLocalFileIsCopiedToTheShareAndOneBack() throws Exception {
        // One file is made locally and one directly in the server folder before the app browses
        // either of them.
        Files.write(new File(local, own + "up.txt").toPath(), "up".getBytes());
        Files.write(new File(SHARE, own + "down.txt").toPath(), "down".getBytes());
        // Copies from a browser on the local folder and pastes into the share once it is open; the
        // server file is read right after paste returns.
        copy(browse(activity, local), own + "up.txt");

        openShare();
        paste(activity);
        assertEquals("up", read(new File(SHARE, own + "up.txt")));

        // down.txt exists before the share is listed, but refresh still makes the test wait until
        // the file is shown.
        refresh(own + "down.txt");
        copy(browser, own + "down.txt");
        browse(activity, local);
        paste(activity);
        assertEquals("down", read(new File(local, own + "down.txt")));
    }

    @Test
    public void aFileOnTheShareIsDownloadedAndOpenedInAViewer() throws Exception {
        // A viewer is registered first so the open request has an activity to resolve to.
        Screens.addViewer();
        Files.write(new File(SHARE, own + "note.txt").toPath(), "a note".getBytes());
        openShare();

        // opened returns the view intent for the row. The file is then read back through the
        // content URI, which must carry the read grant flag.
        Intent view = opened(browser, own + "note.txt");
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("text/plain", view.getType());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        try (InputStream in = activity.getContentResolver().openInputStream(view.getData())) {
            assertEquals("a note", new String(in.readAllBytes()));
        }
        assertEquals("note", readFrom(browser, own + "note.txt", 2));
    }

    @Test
    public void aFavouriteConnectionOpensFromTheDrawer() throws Exception {
        openSmbScreen();
        add("nas", "127.0.0.1", "smbuser", "smbpass1");
        // The star button must mark the stored connection as a favourite; going back returns to
        // the main screen, where the drawer is searched below.
        connectionRow("nas").findViewById(R.id.fav_button).performClick();
        assertTrue(activity.dbHelper.getSMBConnections().get(0).isFav());
        activity.onBackPressed();
        idle();

        StorageDrawerItem item = null;
        // Takes the sub items of the drawer group with identifier 73; the last one found is kept,
        // and this test adds only one.
        for (IDrawerItem group : activity.drawerController.drawer.getDrawerItems()) {
            if (group.getIdentifier() == 73L) {
                for (Object sub : ((ExpandableDrawerItem) group).getSubItems()) {
                    item = (StorageDrawerItem) sub;
                }
            }
        }
        assertEquals("nas", item.bookmark.name);
        // A tap on the drawer item must connect and list the shares without going through the SMB
        // screen.
        activity.drawerController.onDrawerItemClick(null, 0, item);
        waitForBrowser();
        assertTrue(listed("share"));
    }

    @Test
    public void theScanWithTheDeviceAtLoopbackListsTheLoopbackServer() throws Exception {
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf((WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        openSmbScreen();
        // Waits for the scan thread to end, then pumps the looper once more so that results posted
        // to the UI are applied.
        waitFor("the scan ended", () -> !screen.scanThread.isAlive());
        idle();

        SMBConnection found = screen.connections.get(0);
        // Only the loopback server answers, so exactly one entry is expected; it must be marked
        // available, and its row must say so.
        assertEquals(1, screen.connections.size());
        assertEquals("127.0.0.1", found.getIpAddr());
        assertTrue(found.isConnectionAvailable());
        View row = connectionRow(found.getConName());
        assertNotNull(row);
        assertEquals(activity.getString(R.string.smb_available), ((TextView) row.findViewById(R.id.state_text)).getText().toString());
    }

    @Test
    public void aConnectionIsEditedAndDeleted() {
        openSmbScreen();
        add("nas", "127.0.0.1", "smbuser", "smbpass1");
        // The edit button opens the form for the existing connection. Changing the name and saving
        // must update both the row and the stored record.
        connectionRow("nas").findViewById(R.id.edit_button).performClick();
        MaterialDialog form = dialog();
        type(form.getView(), R.id.smb_con_name_field, "loop");
        form.getActionButton(DialogAction.POSITIVE).performClick();
        idle();
        assertNotNull(connectionRow("loop"));
        assertEquals("loop", activity.dbHelper.getSMBConnections().get(0).getConName());

        connectionRow("loop").findViewById(R.id.edit_button).performClick();
        // On the edit form the neutral button deletes the connection, which removes both its row
        // and its record.
        dialog().getActionButton(DialogAction.NEUTRAL).performClick();
        idle();
        assertEquals(null, connectionRow("loop"));
        assertTrue(activity.dbHelper.getSMBConnections().isEmpty());
    }
}
