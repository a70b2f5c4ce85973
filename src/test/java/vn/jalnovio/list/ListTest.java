/*
 * Drives LevelDB_List, which keeps an ordered list of integers per string key. The tests add,
 * insert and put by position, read pages forward and in reverse, and remove by position, by value
 * or a whole list. Sizes and indexes run past 255, and one key is 128 bytes or longer. A separate
 * test walks all lists with the iterator in both directions.
 */
package vn.jalnovio.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.jalnovio.LevelDBFactory;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import vn.jalnovio.LevelDBConfig;
import vn.jalnovio.converter.Converter_Integer;
import vn.jalnovio.converter.Converter_UTF8String;

public class ListTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private LevelDB_List<String, Integer> list;

    @Before
    public void open() {
        String name = folder.getRoot().getPath();
        LevelDBFactory.open(name, null);
        // The database is opened and registered under the folder path before the list is built on
        // a config that names that path.
        list = new LevelDB_List<>(new LevelDBConfig(name, (byte) 1), 4, Converter_UTF8String.INSTANCE, Converter_Integer.INSTANCE);
    }

    @Test
    public void addInsertPutGetAndRemove() {
        // 300 adds fill positions 0 to 299, past what one byte can index.
        for (int i = 0; i < 300; i++) {
            list.add("L", i);
        }
        list.add("M", 1000);
        // "M" holds only one element, so a put at position 50 lands at the end: the list becomes
        // [1000, 1001].
        list.put("M", 1001, 50);
        // shifts every element up, position 255 to 256 among them
        list.insert("L", -1, 0);
        // Position 5 lies inside the list, so this put replaces the 4 there with 500, and the size
        // stays 301 (300 adds + 1 insert).
        list.put("L", 500, 5);
        assertEquals(301, list.getInfo("L").size);
        assertEquals(Arrays.asList(-1, 0, 1, 2, 3, 500, 5), list.get("L", 0, 7).values);
        // After the insert, positions 255 to 257 hold 254 to 256.
        assertEquals(Arrays.asList(254, 255, 256), list.get("L", 255, 3).values);
        // Reverse reads count from the end: skipping 1 passes 299, then two values follow.
        assertEquals(Arrays.asList(298, 297), list.get_reverse("L", 1, 2).values);
        assertEquals(Arrays.asList(1000, 1001), list.get("M").values);
        // A start equal to the size gives an empty page, not an error.
        assertTrue(list.get("L", 301, 5).values.isEmpty());

        // removeAt and remove return the list info with its new size.
        assertEquals(300, list.removeAt("L", 0).size);
        assertEquals(299, list.remove("L", 500).size);
        assertEquals(Arrays.asList(0, 1, 2, 3, 5, 6), list.get("L", 0, 6).values);
        assertEquals(Arrays.asList(299, 298), list.get_reverse("L", 0, 2).values);
        // Removing a value that is not there returns a size of 0, while the stored size stays 299.
        assertEquals(0, list.remove("L", 12345).size);
        assertEquals(299, list.getInfo("L").size);

        list.remove("L");
        assertNull(list.getInfo("L"));
        assertTrue(list.get("L").values.isEmpty());
        // Removing "L" leaves the list "M" intact, and a reverse read now returns it from its end.
        assertEquals(Arrays.asList(1001, 1000), list.get_reverse("M").values);

        // a key of 128 bytes or more
        char[] chars = new char[130];
        Arrays.fill(chars, 'k');
        String longKey = new String(chars);
        list.add(longKey, 1);
        list.add(longKey, 2);
        list.insert(longKey, 0, 0);
        assertEquals(Arrays.asList(0, 1, 2), list.get(longKey).values);
        assertEquals(2, list.removeAt(longKey, 0).size);
        assertEquals(Arrays.asList(1, 2), list.get(longKey).values);
    }

    @Test
    public void iteratorGoesForwardAndBack() {
        list.add("L", 1);
        list.add("L", 2);
        list.add("M", 3);
        List<String> seen = new ArrayList<>();
        ListIterator<String, Integer> it = list.getIterator();
        it.seekToFirst();
        // next returns one entry per list key, in key order, with that list's whole contents.
        for (Map.Entry<String, ListResult<String, Integer>> e; (e = it.next()) != null; ) {
            seen.add(e.getKey() + e.getValue().values);
        }
        // After seekToLast, the first prev returns the last key, "M", itself.
        it.seekToLast();
        // The size check stops this loop after ten entries even if prev never returns null.
        for (Map.Entry<String, ListResult<String, Integer>> e; (e = it.prev()) != null && seen.size() < 10; ) {
            seen.add(e.getKey());
        }
        it.close();
        assertEquals(Arrays.asList("L[1, 2]", "M[3]", "M", "L"), seen);
    }
}
