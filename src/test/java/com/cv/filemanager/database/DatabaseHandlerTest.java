/*
 * Exercises DatabaseHandler storage of three row kinds (file-system behaviors, SMB connections and
 * cloud connections) against the Robolectric application context. Each test writes through one
 * handler and then reads through a second handler opened on the same context. The assertions
 * therefore show that rows reach storage rather than living in one handler's memory. Every handler
 * made by open() is remembered so that closeAll can close it after the test.
 */
package com.cv.filemanager.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHandlerTest {

    /**
     * Every handler a test opens, including the second readers, so none is left open when the next
     * test runs.
     */
    private final List<DatabaseHandler> opened = new ArrayList<>();

    private DatabaseHandler open() {
        DatabaseHandler db = new DatabaseHandler(RuntimeEnvironment.getApplication());
        opened.add(db);
        return db;
    }

    /**
     * Runs after each test, whether it passed or failed, and closes the handlers in the order they
     * were opened.
     */
    @After
    public void closeAll() {
        for (DatabaseHandler db : opened) {
            db.close();
        }
    }

    @Test
    public void behaviorRowsKeepOneSlotPerPathAndDeleteByLocationType() {
        DatabaseHandler db = open();
        // Five writes: a type-wide INTERNAL row, two rows for the same folder path, a PHOTO row
        // and one VIEW_MODES row. The second folder write must overwrite the first rather than add
        // a row, so SORTING ends with three rows, not four.
        db.addUpdateFSBehavior(new FSBehavior(BehaviorType.SORTING, SType.INTERNAL)
                .setBehaviorValue("0").setBehaviorAttr("1"));
        db.addUpdateFSBehavior(new FSBehavior(BehaviorType.SORTING, SType.INTERNAL)
                .setPath("/sdcard/Download").setBehaviorValue("1").setBehaviorAttr("-1"));
        db.addUpdateFSBehavior(new FSBehavior(BehaviorType.SORTING, SType.INTERNAL)
                .setPath("/sdcard/Download").setBehaviorValue("2").setBehaviorAttr("1"));
        db.addUpdateFSBehavior(new FSBehavior(BehaviorType.SORTING, SType.PHOTO)
                .setBehaviorValue("1").setBehaviorAttr("-1"));
        db.addUpdateFSBehavior(new FSBehavior(BehaviorType.VIEW_MODES, SType.INTERNAL)
                .setBehaviorValue("GRID"));

        List<FSBehavior> sorting = open().getAllFSBehavior(BehaviorType.SORTING);
        assertEquals(3, sorting.size());
        // indexOf finds the row through FSBehavior equality, using a probe that carries only type,
        // location and path. The expected "2" and "1" come from the later of the two folder
        // writes.
        FSBehavior folder = sorting.get(sorting.indexOf(
                new FSBehavior(BehaviorType.SORTING, SType.INTERNAL).setPath("/sdcard/Download")));
        assertEquals("2", folder.getBehaviorValue());
        assertEquals("1", folder.getBehaviorAttr());
        FSBehavior typeWide = sorting.get(sorting.indexOf(
                new FSBehavior(BehaviorType.SORTING, SType.INTERNAL)));
        assertEquals("0", typeWide.getBehaviorValue());

        // Deleting by location type must remove both INTERNAL sorting rows, the one with a path
        // and the one without. It must leave the PHOTO row and the VIEW_MODES row of the same
        // location untouched.
        db.deleteBehaviorByFSType(new FSBehavior(BehaviorType.SORTING, SType.INTERNAL));
        sorting = db.getAllFSBehavior(BehaviorType.SORTING);
        assertEquals(1, sorting.size());
        assertTrue(sorting.contains(new FSBehavior(BehaviorType.SORTING, SType.PHOTO)));
        List<FSBehavior> views = db.getAllFSBehavior(BehaviorType.VIEW_MODES);
        assertEquals(1, views.size());
        assertEquals("GRID", views.get(0).getBehaviorValue());
    }

    @Test
    public void smbConnectionsAreKeyedByAddress() {
        DatabaseHandler db = open();
        SMBConnection con = new SMBConnection();
        con.setIpAddr("192.168.1.20");
        con.setConName("nas");
        con.setUsername("bob");
        con.setPwd("secret");
        // The second call for the same address updates the stored row: the name becomes "renamed"
        // and the favourite flag is set, while user name and password survive. A connection with a
        // different address adds a separate row, giving two in all.
        db.addEditSMBConnection(con);
        con.setFav(true);
        con.setConName("renamed");
        db.addEditSMBConnection(con);
        SMBConnection other = new SMBConnection();
        other.setIpAddr("192.168.1.30");
        db.addEditSMBConnection(other);

        List<SMBConnection> saved = open().getSMBConnections();
        assertEquals(2, saved.size());
        // Reading saved.get(0) as the edited connection relies on the list coming back in
        // insertion order.
        SMBConnection first = saved.get(0);
        assertEquals("renamed", first.getConName());
        assertEquals("bob", first.getUsername());
        assertEquals("secret", first.getPwd());
        assertTrue(first.isFav());

        // con still carries the edited name, yet deletion removes its row and leaves only the
        // other address.
        db.deleteSMBConnection(con);
        saved = db.getSMBConnections();
        assertEquals(1, saved.size());
        assertEquals("192.168.1.30", saved.get(0).getIpAddr());
    }

    @Test
    public void cloudConnectionsComeBackWholeAndAreDeletedByDevice() {
        DatabaseHandler db = open();
        // The WebDAV device has a null path and a password. The formatted account name expected
        // later joins account name, server and port in the form name@server:port.
        UniqueStorageDevice dav = new UniqueStorageDevice(SType.WEB_DAV, null, "pw");
        dav.setAccountName("alice");
        dav.setName("Work");
        dav.setServer("dav.example.org");
        dav.setPort(8443);
        dav.setTransportProtocol("HTTPS");
        // Saving the same device again after the rename updates its row instead of adding one. The
        // Dropbox device, with an empty path and a token, makes the second row.
        db.addUpdateCloudConnection(dav);
        dav.setName("Office");
        db.addUpdateCloudConnection(dav);
        db.addUpdateCloudConnection(new UniqueStorageDevice(SType.DROP_BOX, "", "token"));

        List<UniqueStorageDevice> saved = open().getAllCloudConnections();
        assertEquals(2, saved.size());
        UniqueStorageDevice back = saved.get(0);
        // The device read back must equal the one written and keep a null path, the new name, the
        // server and port details and a non-anonymous flag, so every field survives storage.
        assertEquals(dav, back);
        assertNull(back.getPath());
        assertEquals("Office", back.getName());
        assertEquals("alice@dav.example.org:8443", back.getFormattedAccountName());
        assertFalse(back.isAnonimous());

        // Deleting the object read back, not the original instance, still removes the WebDAV row
        // and leaves only the Dropbox one.
        db.deleteCloudConnection(back);
        saved = db.getAllCloudConnections();
        assertEquals(1, saved.size());
        assertEquals(SType.DROP_BOX, saved.get(0).getType());
    }
}
