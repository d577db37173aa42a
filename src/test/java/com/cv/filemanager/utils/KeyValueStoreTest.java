/*
 * Checks the ordering and deletion of KeyValueStore's history table and its guard on table names.
 */
package com.cv.filemanager.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class KeyValueStoreTest {

    @Test
    public void historyRowsNewestFirstOnceEach() {
        KeyValueStore store = new KeyValueStore(RuntimeEnvironment.getApplication(), "KEY_VALUE_PAIR_DB");
        // Adding a, then b, then a again leaves a first and only once: a repeated value moves to
        // the front instead of adding a row.
        store.addValue("/sdcard/a.txt", KeyValueStore.HISTORY_TABLE);
        store.addValue("/sdcard/b.txt", KeyValueStore.HISTORY_TABLE);
        store.addValue("/sdcard/a.txt", KeyValueStore.HISTORY_TABLE);
        assertEquals(Arrays.asList("/sdcard/a.txt", "/sdcard/b.txt"), store.getValues(KeyValueStore.HISTORY_TABLE));

        // Deleting removes the value, and a table that was never written reads as an empty list,
        // not an exception.
        store.deleteValue("/sdcard/a.txt", KeyValueStore.HISTORY_TABLE);
        assertEquals(Arrays.asList("/sdcard/b.txt"), store.getValues(KeyValueStore.HISTORY_TABLE));
        assertEquals(0, store.getValues("OTHER_TABLE").size());
    }

    @Test(expected = IllegalArgumentException.class)
    public void tableNameMustBeAPlainIdentifier() {
        // Table names are checked before use, so a name containing ';' or spaces throws
        // IllegalArgumentException.
        new KeyValueStore(RuntimeEnvironment.getApplication(), "KEY_VALUE_PAIR_DB").getValues("T; DROP TABLE x");
    }
}
