/*
 * Wraps one SQLiteOpenHelper database with three tables, all created in onCreate. Each table has a
 * load method that returns rows in id order, a save method that runs update-then-insert inside a
 * transaction so a key holds one row, and a delete by the same key. FSBehavior rows are keyed by
 * behavior type, location type and path; SMB rows by IP address; cloud rows by type, path and
 * unique id. Rows naming an SType value that does not exist are skipped on load rather than
 * failing the whole list.
 */
package com.cv.filemanager.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's SQLite database: remembered sort orders and view modes ({@link FSBehavior}), saved
 * SMB servers ({@link SMBConnection}) and signed-in cloud accounts ({@link UniqueStorageDevice}).
 */
public class DatabaseHandler extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "filemanager.db";
    /**
     * onUpgrade does nothing, so raising this number alone leaves existing tables as they are; any
     * schema change needs upgrade code there.
     */
    private static final int DATABASE_VERSION = 1;

    private static final String TABLE_FS_BEHAVIOR = "fs_behavior";
    private static final String TABLE_SMB = "smb_connection";
    private static final String TABLE_CLOUD = "cloud_connection";

    /**
     * A null path marks the type-wide setting for a location type; rows with a path hold one
     * folder's setting.
     */
    private static final String CREATE_FS_BEHAVIOR = "CREATE TABLE " + TABLE_FS_BEHAVIOR + " ("
            + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
            + "behavior_type TEXT NOT NULL, "
            + "location_type TEXT NOT NULL, "
            + "path TEXT, "
            + "behavior_value TEXT, "
            + "behavior_attr TEXT)";

    /**
     * The UNIQUE IP column backs the update-by-IP in addEditSMBConnection; an insert with an IP
     * that is already taken fails.
     */
    private static final String CREATE_SMB = "CREATE TABLE " + TABLE_SMB + " ("
            + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
            + "ip_addr TEXT NOT NULL UNIQUE, "
            + "con_name TEXT, "
            + "username TEXT, "
            + "pwd TEXT, "
            + "domain TEXT, "
            + "anonym INTEGER NOT NULL DEFAULT 0, "
            + "smb_path TEXT, "
            + "fav INTEGER NOT NULL DEFAULT 0)";

    /**
     * No constraint keeps devices distinct here; CLOUD_KEY and the update-then-insert in
     * addUpdateCloudConnection do that.
     */
    private static final String CREATE_CLOUD = "CREATE TABLE " + TABLE_CLOUD + " ("
            + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
            + "type TEXT NOT NULL, "
            + "path TEXT, "
            + "unique_id TEXT, "
            + "account_name TEXT, "
            + "name TEXT, "
            + "nick_name TEXT, "
            + "person_name TEXT, "
            + "server TEXT, "
            + "port INTEGER NOT NULL DEFAULT 0, "
            + "transport_protocol TEXT)";

    /** A cloud row is the device with the same type, path and unique id (null stored as ""). */
    private static final String CLOUD_KEY =
            "type = ? AND IFNULL(path, '') = ? AND IFNULL(unique_id, '') = ?";

    public DatabaseHandler(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Creation order does not matter, since no table refers to another.
        db.execSQL(CREATE_FS_BEHAVIOR);
        db.execSQL(CREATE_SMB);
        db.execSQL(CREATE_CLOUD);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Version 1 is the only schema so far.
    }

    // ---- FSBehavior ----

    /**
     * All remembered settings of one kind, oldest first.
     */
    public List<FSBehavior> getAllFSBehavior(BehaviorType behaviorType) {
        List<FSBehavior> list = new ArrayList<>();
        // Ordering by id returns insertion order; updates keep a row's id, so an edited setting
        // keeps its place.
        Cursor c = getReadableDatabase().query(TABLE_FS_BEHAVIOR,
                new String[]{"location_type", "path", "behavior_value", "behavior_attr"},
                "behavior_type = ?", new String[]{behaviorType.name()}, null, null, "id");
        try {
            while (c.moveToNext()) {
                SType locationType;
                try {
                    // valueOf throws for a name not in SType; such rows are skipped and left in
                    // the table.
                    locationType = SType.valueOf(c.getString(0));
                } catch (IllegalArgumentException e) {
                    continue;
                }
                list.add(new FSBehavior(behaviorType, locationType)
                        .setPath(c.isNull(1) ? null : c.getString(1))
                        .setBehaviorValue(c.getString(2))
                        .setBehaviorAttr(c.getString(3)));
            }
        } finally {
            c.close();
        }
        return list;
    }

    /**
     * Stores the setting in its slot (behavior type, location type and path, or no path for the
     * type-wide setting), replacing what the slot held.
     */
    public void addUpdateFSBehavior(FSBehavior behavior) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("behavior_type", behavior.behaviorType.name());
        values.put("location_type", behavior.locationType.name());
        values.put("path", behavior.path);
        values.put("behavior_value", behavior.behaviorValue);
        values.put("behavior_attr", behavior.behaviorAttr);

        String where;
        String[] args;
        // In SQL, path = ? never matches NULL, so the type-wide slot needs IS NULL and no null
        // bind argument is ever passed.
        if (behavior.path == null) {
            where = "behavior_type = ? AND location_type = ? AND path IS NULL";
            args = new String[]{behavior.behaviorType.name(), behavior.locationType.name()};
        } else {
            where = "behavior_type = ? AND location_type = ? AND path = ?";
            args = new String[]{behavior.behaviorType.name(), behavior.locationType.name(),
                    behavior.path};
        }
        // Update and insert run in one transaction so no other writer can add the same slot
        // between them; a failure rolls both back.
        db.beginTransaction();
        try {
            // update returns the number of rows changed, so 0 means the slot is new, e.g. the
            // first sort order saved for a folder.
            if (db.update(TABLE_FS_BEHAVIOR, values, where, args) == 0) {
                // insertOrThrow throws on failure; setTransactionSuccessful is then skipped and
                // endTransaction rolls back.
                db.insertOrThrow(TABLE_FS_BEHAVIOR, null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Deletes every setting of the behavior's kind for its location type: the type-wide one and
     * those of single folders.
     */
    public void deleteBehaviorByFSType(FSBehavior behavior) {
        // Only the behavior and location types are matched and the path is ignored, so rows for
        // single folders are deleted too.
        getWritableDatabase().delete(TABLE_FS_BEHAVIOR,
                "behavior_type = ? AND location_type = ?",
                new String[]{behavior.behaviorType.name(), behavior.locationType.name()});
    }

    // ---- SMB connections ----

    /**
     * The saved SMB servers, in the order they were first saved.
     */
    public List<SMBConnection> getSMBConnections() {
        List<SMBConnection> list = new ArrayList<>();
        Cursor c = getReadableDatabase().query(TABLE_SMB,
                new String[]{"ip_addr", "con_name", "username", "pwd", "domain", "anonym",
                        "smb_path", "fav"},
                null, null, null, null, "id");
        try {
            while (c.moveToNext()) {
                SMBConnection con = new SMBConnection();
                con.setIpAddr(c.getString(0));
                con.setConName(c.getString(1));
                con.setUsername(c.getString(2));
                con.setPwd(c.getString(3));
                con.setDomain(c.getString(4));
                // Booleans are stored as 0 or 1; any nonzero value reads as true.
                con.setAnonym(c.getInt(5) != 0);
                con.setSmbPath(c.getString(6));
                con.setFav(c.getInt(7) != 0);
                list.add(con);
            }
        } finally {
            c.close();
        }
        return list;
    }

    /**
     * Saves the server, replacing the saved entry with the same IP address if there is one.
     */
    public void addEditSMBConnection(SMBConnection con) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("ip_addr", con.getIpAddr());
        values.put("con_name", con.getConName());
        values.put("username", con.getUsername());
        values.put("pwd", con.getPwd());
        values.put("domain", con.getDomain());
        values.put("anonym", con.anonym ? 1 : 0);
        values.put("smb_path", con.smbPath);
        values.put("fav", con.isFav() ? 1 : 0);
        db.beginTransaction();
        try {
            // Keyed by IP only: saving a connection with a changed IP adds a new row and leaves
            // the old one in place.
            if (db.update(TABLE_SMB, values, "ip_addr = ?", new String[]{con.getIpAddr()}) == 0) {
                db.insertOrThrow(TABLE_SMB, null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public void deleteSMBConnection(SMBConnection con) {
        // Only the IP is matched; the other fields of con are ignored.
        getWritableDatabase().delete(TABLE_SMB, "ip_addr = ?", new String[]{con.getIpAddr()});
    }

    // ---- cloud connections ----

    /**
     * The signed-in cloud accounts, in the order they were added.
     */
    public List<UniqueStorageDevice> getAllCloudConnections() {
        List<UniqueStorageDevice> list = new ArrayList<>();
        Cursor c = getReadableDatabase().query(TABLE_CLOUD,
                new String[]{"type", "path", "unique_id", "account_name", "name", "nick_name",
                        "person_name", "server", "port", "transport_protocol"},
                null, null, null, null, "id");
        try {
            while (c.moveToNext()) {
                SType type;
                try {
                    type = SType.valueOf(c.getString(0));
                } catch (IllegalArgumentException e) {
                    continue;
                }
                // The constructor takes the three key columns; the other fields are set
                // afterwards.
                UniqueStorageDevice device =
                        new UniqueStorageDevice(type, c.getString(1), c.getString(2));
                device.setAccountName(c.getString(3));
                device.setName(c.getString(4));
                device.setNickName(c.getString(5));
                device.setPersonName(c.getString(6));
                device.setServer(c.getString(7));
                // port is NOT NULL with a default of 0, so getInt never reads a missing value.
                device.setPort(c.getInt(8));
                device.setTransportProtocol(c.getString(9));
                list.add(device);
            }
        } finally {
            c.close();
        }
        return list;
    }

    /**
     * Saves a cloud account, replacing the stored one for the same device (type, path and unique
     * id) if there is one.
     */
    public void addUpdateCloudConnection(UniqueStorageDevice device) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("type", device.getType().name());
        values.put("path", device.getPath());
        values.put("unique_id", device.getUniqueID());
        values.put("account_name", device.getAccountName());
        values.put("name", device.getName());
        values.put("nick_name", device.nickName);
        values.put("person_name", device.getPersonName());
        values.put("server", device.getServer());
        values.put("port", device.getPort());
        values.put("transport_protocol", device.getTransportProtocol());
        db.beginTransaction();
        try {
            // Matches on CLOUD_KEY, so a device whose path or unique id has changed is stored as a
            // new row.
            if (db.update(TABLE_CLOUD, values, CLOUD_KEY, cloudKey(device)) == 0) {
                db.insertOrThrow(TABLE_CLOUD, null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public void deleteCloudConnection(UniqueStorageDevice device) {
        // Uses the same key as the save, so null and empty path or unique id are treated alike
        // here too.
        getWritableDatabase().delete(TABLE_CLOUD, CLOUD_KEY, cloudKey(device));
    }

    /**
     * Nulls become "" to match the IFNULL on the column side, so a stored null and a stored empty
     * string are the same key. Example: path null and id abc give {type name, "", "abc"}.
     */
    private static String[] cloudKey(UniqueStorageDevice device) {
        return new String[]{device.getType().name(),
                device.getPath() == null ? "" : device.getPath(),
                device.getUniqueID() == null ? "" : device.getUniqueID()};
    }
}
