/*
 * Drives CloudWizardActivity page by page with Robolectric, the way a user would. Each test picks
 * a storage type, fills in the name, host, protocol, port and credentials, signs in, checks the
 * summary and saves. The CloudScreens helpers (choose, next, type, text, idle, signIn, summary,
 * openFromDrawer) all act on the inherited wizard field, so each step has to follow the page order
 * the wizard shows. Saved storages are read back with DatabaseHandler, and the listing test opens
 * them from MainActivity's drawer. The edit and delete test reaches the wizard through the
 * drawer's long-press options and the intent MainActivity started.
 */
package com.cv.filemanager.addcloudwizard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.cv.filemanager.R;
import com.cv.filemanager.activities.MainActivity;
import com.cv.filemanager.browser.Screens;
import com.cv.filemanager.database.DatabaseHandler;
import com.cv.filemanager.database.SFile;
import com.cv.filemanager.database.SType;
import com.cv.filemanager.database.UniqueStorageDevice;
import com.cv.filemanager.filemanager.StorageDialogs;
import com.cv.filemanager.filemanager.cloud.CloudScreens;
import com.cv.filemanager.filemanager.cloud.http.HttpClientFactory;
import com.cv.filemanager.filemanager.cloud.webdav.WebDavScreensTest;
import com.github.sardine.Sardine;
import com.github.sardine.impl.SardineImpl;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * The cloud wizard against the loopback Apache WebDAV server (.ci/loopback-servers.sh) with its
 * user davuser: WebDAV, ownCloud (/remote.php/webdav) and Yandex (the setting yandex.host).
 */
@RunWith(RobolectricTestRunner.class)
public class CloudWizardActivityTest extends CloudScreens {

    @Before
    public void setUp() {
        // Each test gets a fresh wizard, and setup() takes it through create, start and resume so
        // its first page can be clicked.
        wizard = Robolectric.buildActivity(CloudWizardActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        // The Yandex test sets this system property, and clearing it here keeps it out of later
        // tests in the same JVM.
        System.clearProperty("yandex.host");
    }

    @Test
    public void webDavRefusesAnEmptyHostAndAWrongPasswordThenSignsInAndSaves() throws Exception {
        choose("WebDAV");
        next();
        type(R.id.name, "Test DAV");
        // Only the name has been typed, and the host is still empty, so Next must stay disabled.
        assertFalse(wizard.findViewById(R.id.next_button).isEnabled());
        // The first pass signs in with a wrong password, so the sign-in page ends in its failed
        // state.
        fillServerForm("davpass0");
        assertEquals("Retry", text(R.id.cloud_setup_title));
        assertFalse(text(R.id.cloud_setup_details).isEmpty());
        // A failed sign-in leaves no signed-in device and Next stays disabled, so nothing can be
        // saved.
        assertNull(wizard.getSignedInDevice());
        assertFalse(wizard.findViewById(R.id.next_button).isEnabled());

        // Goes back from the failed sign-in to the credentials page, where only the password is
        // retyped; the other fields keep their values from the first pass.
        wizard.findViewById(R.id.prev_button).performClick();
        idle();
        type(R.id.password, "davpass1");
        next();
        signIn(wizard);
        assertEquals("Connected", text(R.id.cloud_setup_title));
        next();
        Map<String, String> summary = summary(wizard);
        assertEquals("Test DAV", summary.get("Name"));
        assertEquals("HTTP", summary.get("Protocol"));
        assertEquals("davuser@127.0.0.1:8088", summary.get("Link"));

        next();
        // The final Next saves the device, which is read back from the database; the password sits
        // in its unique ID field.
        UniqueStorageDevice device = saved(SType.WEB_DAV);
        assertEquals("127.0.0.1", device.getServer());
        assertEquals(8088, device.getPort());
        assertEquals("davuser", device.getAccountName());
        assertEquals("davpass1", device.getUniqueID());
        // Saving also posts the device as a sticky StorageDeviceHolder event on the default
        // EventBus and finishes the wizard.
        assertEquals(device, EventBus.getDefault()
                .getStickyEvent(StorageDialogs.StorageDeviceHolder.class).device);
        assertTrue(wizard.isFinishing());
    }

    @Test
    public void ownCloudAndYandexSignInAndList() throws Exception {
        // nanoTime makes the name unique, so the listing check can't pass on a file left over from
        // another run.
        String mine = "wz-" + System.nanoTime() + ".txt";
        Sardine sardine = new SardineImpl(HttpClientFactory.createClientBuilder(), "davuser", "davpass1");
        // A one-byte file is put straight onto the WebDAV server, so both the ownCloud and the
        // Yandex storages, which reach the same server, must list it.
        sardine.put(WebDavScreensTest.URL + mine, new byte[1]);
        try {
            ownCloudAndYandexList(mine);
        } finally {
            // The delete is in finally so the shared server is cleaned up even when an assertion
            // fails.
            sardine.delete(WebDavScreensTest.URL + mine);
        }
    }

    private void ownCloudAndYandexList(String mine) throws Exception {
        choose("ownCloud");
        next();
        fillServerForm("davpass1");
        assertEquals("Connected", text(R.id.cloud_setup_title));
        // The first Next goes to the summary and the second saves the storage.
        next();
        next();
        assertTrue(listed(SType.OWN_CLOUD).contains(mine));

        // Points the Yandex choice at the loopback WebDAV URL for the second wizard; tearDown
        // clears it.
        System.setProperty("yandex.host", WebDavScreensTest.URL);
        // A new wizard replaces the finished one; the Yandex page asks only for a username and
        // password, with no server form.
        wizard = Robolectric.buildActivity(CloudWizardActivity.class).setup().get();
        choose("Yandex Disk");
        next();
        type(R.id.username, "davuser");
        type(R.id.password, "davpass1");
        next();
        signIn(wizard);
        assertEquals("Connected", text(R.id.cloud_setup_title));
        next();
        next();
        assertTrue(listed(SType.YANDEX).contains(mine));
    }

    @Test
    public void aStoredStorageIsEditedAndDeletedFromTheDrawer() throws Exception {
        DatabaseHandler database = new DatabaseHandler(wizard);
        // One WebDAV storage is stored before MainActivity starts, so the drawer shows it.
        database.addUpdateCloudConnection(WebDavScreensTest.device(SType.WEB_DAV, ""));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Option 0, confirmed in the dialog that follows, starts the wizard for editing, and the
        // intent it started is replayed into a new wizard.
        longPressAndChoose(activity, 0);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        wizard = Robolectric.buildActivity(CloudWizardActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();

        // In edit mode the pages arrive already filled from the stored device.
        next();
        assertEquals("127.0.0.1", text(R.id.host_field));
        type(R.id.name, "Renamed DAV");
        next();
        next();
        assertEquals("davuser", text(R.id.username));
        next();
        // Editing still asks for a fresh sign-in before the summary.
        assertEquals("Sign in", text(R.id.cloud_setup_title));
        signIn(wizard);
        next();
        assertEquals("davuser@127.0.0.1:8088", summary(wizard).get("Link"));
        next();
        // The edit updates the existing record: there is still one connection, now carrying the
        // new name.
        assertEquals(1, database.getAllCloudConnections().size());
        assertEquals("Renamed DAV", saved(SType.WEB_DAV).getName());

        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Option 1 with confirmation deletes the storage, removing it from both the database and
        // the drawer.
        longPressAndChoose(activity, 1);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        idle();
        assertTrue(database.getAllCloudConnections().isEmpty());
        assertNull(Screens.drawerItem(activity, SType.WEB_DAV));
        database.close();
    }

    /** Long-presses the WebDAV storage in the drawer and picks an item of its options. */
    private void longPressAndChoose(MainActivity activity, int option) {
        // Calls the drawer's long-click listener directly with the WebDAV drawer item instead of a
        // real touch, and the latest dialog is then its options list.
        activity.drawerController.drawer.getOnDrawerItemLongClickListener()
                .onItemLongClick(null, 0, Screens.drawerItem(activity, SType.WEB_DAV));
        MaterialDialog options = (MaterialDialog) ShadowDialog.getLatestDialog();
        // onItemSelected stands in for a tap on the option at that index; idle lets what it posts
        // run on the main looper.
        options.onItemSelected(options, new View(activity), option, "", false);
        idle();
    }

    /** The saved storage of the type. */
    private UniqueStorageDevice saved(SType type) {
        DatabaseHandler database = new DatabaseHandler(wizard);
        // findFirst().get() throws when no storage of that type was saved, so the test fails at
        // this point.
        UniqueStorageDevice found = database.getAllCloudConnections().stream()
                .filter(d -> d.getType() == type).findFirst().get();
        database.close();
        return found;
    }

    /** The names in the root of the stored storage of the type, opened from the app's drawer. */
    private static List<String> listed(SType type) throws Exception {
        // Builds a new MainActivity and opens the storage from its drawer, so the names come
        // through the stored connection.
        return openFromDrawer(Robolectric.buildActivity(MainActivity.class).setup(), type).files.stream()
                .map(SFile::getName).collect(Collectors.toList());
    }

    /** Fills in the loopback server (host, HTTP, port 8088), davuser and the password, and signs in. */
    private void fillServerForm(String password) throws Exception {
        type(R.id.host_field, "127.0.0.1");
        // The port shows 443 until a protocol is chosen, and choosing HTTP on the next page resets
        // it to 80, so the test goes back to set 8088 afterwards.
        assertEquals("443", text(R.id.port_field));
        next();
        choose("HTTP");
        assertEquals("80", text(R.id.port_field));
        wizard.findViewById(R.id.prev_button).performClick();
        idle();
        type(R.id.port_field, "8088");
        next();
        // The two Nexts move past the already-chosen protocol page to the credentials page.
        next();
        type(R.id.username, "davuser");
        type(R.id.password, password);
        next();
        // Callers check whether the sign-in ended in Connected or Retry.
        signIn(wizard);
    }
}
