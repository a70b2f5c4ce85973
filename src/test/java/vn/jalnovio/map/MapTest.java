/*
 * Tests LevelDB_Map and the id-map and counter classes built on one shared database, with a
 * different index byte for each config. Helper methods read raw records straight from the
 * database. This way the tests see what has been stored, apart from anything the map still holds
 * in its cache or buffer. Cases cover LRU caching, buffered writes flushed when full or on a
 * timer, paging and iteration kept inside one index, ids that continue from a stored maximum, and
 * counters.
 */
package vn.jalnovio.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.jalnovio.LevelDB;
import org.jalnovio.LevelDBFactory;
import org.jalnovio.common.ByteUtils;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import vn.jalnovio.LevelDBConfig;
import vn.jalnovio.converter.Converter_Long;
import vn.jalnovio.converter.Converter_UTF8String;
import vn.jalnovio.counter.LevelDB_IntCounter;
import vn.jalnovio.counter.LevelDB_LongCounter;

public class MapTest {

    private static final Converter_UTF8String UTF8 = Converter_UTF8String.INSTANCE;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private String name;
    private LevelDB db;

    @Before
    public void open() {
        name = folder.getRoot().getPath();
        db = LevelDBFactory.open(name, null);
    }

    /**
     * Puts each key with its upper-case form as value, so "a" maps to "A".
     */
    private LevelDB_Map<String, String> map(LevelDBConfig config, String... keys) {
        LevelDB_Map<String, String> map = new LevelDB_Map<>(config, UTF8, UTF8);
        for (String key : keys) {
            map.put(key, key.toUpperCase());
        }
        return map;
    }

    /**
     * Builds the raw record key as index byte, then 1, then the key bytes; the raw checks below
     * rely on this layout.
     */
    private static byte[] dataKey(int dbIndex, String key) {
        return ByteUtils.concat(new byte[]{(byte) dbIndex, 1}, key.getBytes());
    }

    /**
     * Reads storage directly, skipping the map, and gives null when there is no record.
     */
    private String raw(int dbIndex, String key) {
        byte[] v = db.get(dataKey(dbIndex, key));
        return v == null ? null : new String(v);
    }

    @Test
    public void putGetRemoveWithLruCache() {
        LevelDB_Map<String, String> map = map(new LevelDBConfig(name, (byte) 1, 2), "a", "b");
        map.put("a", "A2");
        assertEquals("A2", map.get("a"));
        // Overwriting "a" keeps the size at 2; the remove below lowers it to 1.
        assertEquals(2, map.getInfo().size);
        map.remove("b");
        assertNull(map.get("b"));
        assertEquals(1, map.getInfo().size);

        // a cached value is served until it is evicted
        db.put(dataKey(1, "a"), "X".getBytes());
        assertEquals("A2", map.get("a"));
        map.put("c", "C");
        map.put("d", "D");
        // Two more puts with the third config argument at 2 push "a" out of the cache, so this
        // read reaches storage and sees the raw "X".
        assertEquals("X", map.get("a"));
    }

    @Test
    public void periodDumpWritesBufferedUpdatesWhenFullOrOnTime() throws Exception {
        // With a buffer of 2 and a 600000 ms interval, only a full buffer causes a write during
        // the test.
        LevelDB_Map<String, String> full = map(new LevelDBConfig(name, (byte) 2, 0, true, 2, 600000), "a", "b");
        full.put("a", "A2");
        // The stored value is still "A", while get returns "A2" from the buffer.
        assertEquals("A", raw(2, "a"));
        assertEquals("A2", full.get("a"));
        // The second buffered update fills the buffer, and both updates are written.
        full.put("b", "B2");
        assertEquals("A2", raw(2, "a"));
        assertEquals("B2", raw(2, "b"));
        // a key put again after its removal keeps its new value through the next dump
        full.remove("a");
        full.put("a", "A3");
        full.put("b", "B3");
        assertEquals("A3", raw(2, "a"));
        // The remove and the new put of "a" leave the count at 2, not 1.
        assertEquals(2, full.getInfo().size);

        // The buffer of 100 never fills, so "K2" reaches storage only when the 100 ms timer fires.
        LevelDB_Map<String, String> timed = map(new LevelDBConfig(name, (byte) 3, 0, true, 100, 100), "k");
        timed.put("k", "K2");
        assertEquals("K", raw(3, "k"));
        // Polls for up to 50 × 100 ms while waiting for the timer's write.
        for (int i = 0; i < 50 && !"K2".equals(raw(3, "k")); i++) {
            Thread.sleep(100);
        }
        assertEquals("K2", raw(3, "k"));
        assertEquals(1, timed.getInfo().size);
        // The stats belong to the shared database, so dumps and items from both maps add up in
        // them.
        assertTrue(db.getStats().dumpAction >= 2);
        assertTrue(db.getStats().dumpItem >= 3);
    }

    @Test
    public void getListFromTheStartAndAfterAKey() {
        LevelDB_Map<String, String> map = map(new LevelDBConfig(name, (byte) 4), "a", "b", "c");
        // A null start begins at the first key, and the count caps the result.
        assertEquals(Arrays.asList("A", "B", "C"), map.getList(null, 10));
        assertEquals(Arrays.asList("A", "B"), map.getList(null, 2));
        // Paging after a key leaves that key out: from "a" it gives B and C.
        assertEquals(Arrays.asList("B", "C"), map.getList("a", 10));
    }

    @Test
    public void pagesAndIteratesWithinItsOwnIndex() {
        map(new LevelDBConfig(name, (byte) 4), "z");
        LevelDB_Map<String, String> map = map(new LevelDBConfig(name, (byte) 5), "a", "b", "c", "d", "e");
        // Maps in the indexes on either side (4 and 6) check that paging and iteration stop at
        // index 5's bounds.
        map(new LevelDBConfig(name, (byte) 6), "0");
        assertEquals(Arrays.asList("E", "D"), map.getList_reverse(null, 2));
        // Reverse paging before "c" leaves "c" out and goes down to "a".
        assertEquals(Arrays.asList("B", "A"), map.getList_reverse("c", 10));
        assertEquals(Arrays.asList("B", "C"), map.getList_ByPos(1, 2));
        // Reverse positions count from the end: skipping 1 passes E and gives D, then C.
        assertEquals(Arrays.asList("D", "C"), map.getList_ByPos_reverse(1, 2));

        List<String> keys = new ArrayList<>();
        MapIterator<String, String> it = map.getIterator();
        it.seekToFirst();
        for (Map.Entry<String, String> e; (e = it.next()) != null; ) {
            keys.add(e.getKey() + e.getValue());
        }
        // After seekToLast, the first prev returns "e" itself.
        it.seekToLast();
        for (Map.Entry<String, String> e; (e = it.prev()) != null; ) {
            keys.add(e.getKey());
        }
        it.close();
        assertEquals(Arrays.asList("aA", "bB", "cC", "dD", "eE", "e", "d", "c", "b", "a"), keys);
    }

    @Test
    public void idMapsGoOnFromTheStoredMaximum() {
        LevelDBConfig config = new LevelDBConfig(name, (byte) 7);
        LevelDB_IntId_Map<String> ids = new LevelDB_IntId_Map<>(config, UTF8);
        // An empty id map hands out 1 first.
        assertEquals(1, ids.nextId());
        ids.put(10, "ten");
        // Putting id 10 raises the maximum, so the next id is 11.
        assertEquals(11, ids.nextId());
        // The 11 handed out above was stored as the maximum, so a new instance on the same config
        // continues at 12.
        assertEquals(12, new LevelDB_IntId_Map<>(config, UTF8).nextId());

        // with no stored maximum, the highest key stored decides
        LevelDBConfig longConfig = new LevelDBConfig(name, (byte) 8);
        // A plain map writes key 300 without storing any maximum.
        new LevelDB_Map<>(longConfig, Converter_Long.INSTANCE, UTF8).put(300L, "x");
        LevelDB_LongId_Map<String> longIds = new LevelDB_LongId_Map<>(longConfig, UTF8);
        assertEquals(301L, longIds.nextId());
        assertEquals("x", longIds.get(300L));
    }

    @Test
    public void countersIncrementUpAndDown() {
        LevelDB_IntCounter<String> ints = new LevelDB_IntCounter<>(new LevelDBConfig(name, (byte) 9), 4, UTF8);
        // A missing counter starts from 0, and increment returns the new value; negative steps
        // subtract.
        assertEquals(5, ints.increment("x", 5));
        assertEquals(3, ints.increment("x", -2));
        assertEquals(Integer.valueOf(3), ints.get("x"));
        LevelDB_LongCounter<String> longs = new LevelDB_LongCounter<>(new LevelDBConfig(name, (byte) 10), 4, UTF8);
        assertEquals(-4L, longs.increment("y", -4L));
        assertEquals(6L, longs.increment("y", 10L));
        assertEquals(Long.valueOf(6L), longs.get("y"));
    }
}
