/*
 * Tests LevelDB_Set, which keeps sorted, duplicate-free members for each key. Members are ordered
 * and looked up by the bytes that the subclass's valueToId gives, not by their converted form.
 * Setup adds 9, 2, 5, 5 to "S" and 1 to "T". The tests cover paging from either end, paging from a
 * member id, membership checks, removal and iteration with seek.
 */
package vn.jalnovio.set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import vn.jalnovio.converter.Converter_Long;
import vn.jalnovio.converter.Converter_UTF8String;

public class SetTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private LevelDB_Set<String, Long> set;

    @Before
    public void open() {
        String name = folder.getRoot().getPath();
        LevelDBFactory.open(name, null);
        // LevelDB_Set needs valueToId from a subclass. Here the id is the value's long encoding,
        // so members sort by number: 2, 5, 9.
        set = new LevelDB_Set<String, Long>(new LevelDBConfig(name, (byte) 1), 4, Converter_UTF8String.INSTANCE, Converter_Long.INSTANCE) {
            @Override
            public byte[] valueToId(Long value) {
                return Converter_Long.INSTANCE.objectToBytes(value);
            }
        };
        // The second 5 adds nothing, so "S" ends with 3 members.
        for (long v : new long[]{9, 2, 5, 5}) {
            set.put("S", v);
        }
        set.put("T", 1L);
    }

    @Test
    public void putGetExistAndRemove() {
        assertEquals(3, set.getInfo("S").size);
        assertEquals(Arrays.asList(2L, 5L, 9L), set.get("S").values);
        // The position and count select one member: index 1 is 5.
        assertEquals(Arrays.asList(5L), set.get("S", 1, 1).values);
        assertEquals(Arrays.asList(9L, 5L), set.get_reverse("S", 0, 2).values);
        // Paging from id 2 leaves 2 out; the reverse call from 9 likewise leaves out 9.
        assertEquals(Arrays.asList(5L, 9L), set.getFromId("S", 2L, 10).values);
        assertEquals(Arrays.asList(5L, 2L), set.getFromId_reverse("S", 9L, 10).values);
        assertTrue(set.exist("S", 5L));
        assertFalse(set.exist("S", 6L));
        // 10 is absent even though it is larger than every member.
        assertFalse(set.exist("S", 10L));

        assertEquals(2, set.remove("S", 5L).size);
        // Removing a member that is no longer present returns null instead of info.
        assertNull(set.remove("S", 5L));
        assertEquals(Arrays.asList(2L, 9L), set.get("S").values);
        set.remove("S");
        assertNull(set.getInfo("S"));
        // After the whole set is removed, its info is null and reads are empty, while "T" is left
        // untouched.
        assertTrue(set.get("S").values.isEmpty());
        assertEquals(Arrays.asList(1L), set.get_reverse("T", 0, 10).values);
    }

    @Test
    public void seeksByTheIdThatValueToIdGives() {
        String name = folder.getRoot().getPath();
        // Members are strings but their ids are parsed longs, so "10" sorts after "9" even though
        // it comes first as text.
        LevelDB_Set<String, String> numbers = new LevelDB_Set<String, String>(new LevelDBConfig(name, (byte) 2), 4, Converter_UTF8String.INSTANCE, Converter_UTF8String.INSTANCE) {
            @Override
            public byte[] valueToId(String value) {
                return Converter_Long.INSTANCE.objectToBytes(Long.parseLong(value));
            }
        };
        for (String v : new String[]{"9", "10", "2"}) {
            numbers.put("S", v);
        }
        numbers.put("T", "11");
        assertEquals(Arrays.asList("2", "9", "10"), numbers.get("S").values);
        // The start value "2" goes through valueToId, and paging continues after that id.
        assertEquals(Arrays.asList("9", "10"), numbers.getFromId("S", "2", 10).values);
        assertEquals(Arrays.asList("9", "2"), numbers.getFromId_reverse("S", "10", 10).values);
        assertTrue(numbers.exist("S", "9"));
        // "11" belongs to "T", so it is not a member of "S".
        assertFalse(numbers.exist("S", "11"));
    }

    @Test
    public void iteratorGoesForwardBackAndSeeks() {
        List<String> seen = new ArrayList<>();
        SetIterator<String, Long> it = set.getIterator();
        it.seekToFirst();
        for (Map.Entry<String, SetResult<String, Long>> e; (e = it.next()) != null; ) {
            seen.add(e.getKey() + e.getValue().values);
        }
        it.seekToLast();
        // After seekToLast, prev first returns "T" itself.
        for (Map.Entry<String, SetResult<String, Long>> e; (e = it.prev()) != null; ) {
            seen.add(e.getKey());
        }
        // Seeking to "T" puts it next in line.
        it.seek("T");
        seen.add(it.next().getKey());
        it.close();
        assertEquals(Arrays.asList("S[2, 5, 9]", "T[1]", "T", "S", "T"), seen);
    }
}
