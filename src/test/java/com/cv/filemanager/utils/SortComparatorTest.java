/*
 * Sorts five fixed entries, two folders and three files, with SortComparator over each key and
 * direction, and turns the result into a list of names. The expected orders pin down folder
 * grouping, case-insensitive name order and name tie-breaks.
 */
package com.cv.filemanager.utils;

import static org.junit.Assert.assertEquals;

import com.cv.filemanager.database.SFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SortComparatorTest {

    /**
     * Builds an SFile with chained setters, using a path under /x/.
     */
    private static SFile file(String name, boolean dir, long size, long modified) {
        return new SFile().setName(name).setPath("/x/" + name).setSize(size).setLastModified(modified)
                .setType(dir ? SFile.Type.DIRECTORY : SFile.Type.FILE);
    }

    /**
     * value is the sort key, attr the direction (1 ascending, -1 descending) and grouping is 0 or
     * MIXED. The constructor takes them in the order grouping, value, attr.
     */
    private static List<String> sorted(int value, int attr, int grouping) {
        List<SFile> files = new ArrayList<>(Arrays.asList(
                file("b.txt", false, 30, 1), file("Zeta", true, 0, 5), file("a.PNG", false, 10, 3),
                file("alpha", true, 0, 2), file("c.jpg", false, 20, 3)));
        Collections.sort(files, new SortComparator(grouping, value, attr));
        List<String> names = new ArrayList<>();
        for (SFile f : files) {
            names.add(f.getName());
        }
        return names;
    }

    @Test
    public void foldersStayFirstWhateverTheKeyAndDirection() {
        // Names compare ignoring case, so alpha comes before Zeta. Descending order reverses
        // folders and files separately, and folders stay on top.
        assertEquals(Arrays.asList("alpha", "Zeta", "a.PNG", "b.txt", "c.jpg"), sorted(SortComparator.BY_NAME, 1, 0));
        assertEquals(Arrays.asList("Zeta", "alpha", "c.jpg", "b.txt", "a.PNG"), sorted(SortComparator.BY_NAME, -1, 0));
    }

    @Test
    public void sortsByDateSizeAndTypeWithTheNameBreakingTies() {
        // a.PNG and c.jpg both have date 3. In descending order the tie is also broken by name
        // descending, so c.jpg comes first.
        assertEquals(Arrays.asList("Zeta", "alpha", "c.jpg", "a.PNG", "b.txt"), sorted(SortComparator.BY_DATE, -1, 0));
        // Both folders have size 0, so their names decide the order.
        assertEquals(Arrays.asList("alpha", "Zeta", "a.PNG", "c.jpg", "b.txt"), sorted(SortComparator.BY_SIZE, 1, 0));
        // Extensions compare ignoring case, giving jpg, PNG, txt.
        assertEquals(Arrays.asList("alpha", "Zeta", "c.jpg", "a.PNG", "b.txt"), sorted(SortComparator.BY_TYPE, 1, 0));
    }

    @Test
    public void mixedGroupingSortsFoldersAmongFiles() {
        // With MIXED, folders are sorted in among the files by name alone, ignoring case.
        assertEquals(Arrays.asList("a.PNG", "alpha", "b.txt", "c.jpg", "Zeta"), sorted(SortComparator.BY_NAME, 1, SortComparator.MIXED));
    }
}
