/*
 * Round-trips a list of plain objects through PreferenceStore. One store instance writes under a
 * key and a second, fresh instance reads it back, so the test passes only if the data lives in the
 * preferences and not in the instance.
 */
package com.cv.filemanager.smb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PreferenceStoreTest {

    /**
     * Holds a String, a Class and a List, so reading back must rebuild each of these kinds; the
     * second entry leaves kind and parts null.
     */
    public static class Entry {
        String name;
        Class<?> kind;
        List<String> parts;
    }

    @Test
    public void listOfObjectsSurvivesANewStoreOnTheSamePreferences() {
        Entry first = new Entry();
        first.name = "Download";
        first.kind = String.class;
        first.parts = new ArrayList<>(Arrays.asList("a", "b"));
        Entry second = new Entry();
        second.name = "DCIM";
        ArrayList<Entry> entries = new ArrayList<>(Arrays.asList(first, second));

        new PreferenceStore(RuntimeEnvironment.getApplication()).putList("FS_BOOKMARK", entries);
        // getList returns ArrayList<Object>, so the items are cast to Entry below.
        ArrayList<Object> read = new PreferenceStore(RuntimeEnvironment.getApplication())
                .getList("FS_BOOKMARK", Entry.class);

        assertEquals(2, read.size());
        Entry a = (Entry) read.get(0);
        Entry b = (Entry) read.get(1);
        assertEquals("Download", a.name);
        assertEquals(String.class, a.kind);
        assertEquals(Arrays.asList("a", "b"), a.parts);
        assertEquals("DCIM", b.name);
        assertTrue("a list stored as null reads back empty", b.parts.isEmpty());
    }

    @Test
    public void missingKeyGivesAnEmptyList() {
        // A key that was never written yields an empty list, not null.
        assertTrue(new PreferenceStore(RuntimeEnvironment.getApplication())
                .getList("NOTHING", Entry.class).isEmpty());
    }
}
