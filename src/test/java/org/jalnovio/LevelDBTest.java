/*
 * Exercises LevelDBFactory's per-path registry of open databases together with raw record calls on
 * LevelDB. Each test opens databases under its own JUnit temporary folder, so names never collide
 * between tests. The first test runs the full life cycle in order: open and cache, put/get/remove
 * with their action counters, drop from the cache, close, repair, then reopen and read the
 * surviving record. Other tests cover the folder lock seen under a second name and a backup file
 * restored into a different database.
 */
package org.jalnovio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.Arrays;

import org.iq80.leveldb.Options;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LevelDBTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void openManageAndUseRawRecords() throws Exception {
        String name = folder.newFolder("db").getPath();
        LevelDB db = LevelDBFactory.open(name, null);
        // Opening registers the instance under its path, so both the lookup and a second open of
        // the same path return that same object.
        assertSame(db, LevelDBFactory.getDB(name));
        assertSame(db, LevelDBFactory.open(name, null));

        byte[] key = {1, 2, 3};
        db.put(key, new byte[]{9});
        assertArrayEquals(new byte[]{9}, db.get(key));
        db.remove(key);
        assertNull(db.get(key));
        db.put(key, new byte[]{7});
        // Two puts, two gets and one remove were issued above, so the counters read 2, 2 and 1;
        // the getStats calls themselves are not counted.
        assertEquals(2, db.getStats().putAction);
        assertEquals(2, db.getStats().getAction);
        assertEquals(1, db.getStats().deleteAction);

        // Dropping the cache entry comes before close, and the lookup then returns null while the
        // database is still usable.
        LevelDBFactory.removeCache(name);
        assertNull(LevelDBFactory.getDB(name));
        db.close();
        // Repair runs on the closed folder and returns 0 here.
        assertEquals(0, LevelDBFactory.repair(name, null));
        LevelDB reopened = LevelDBFactory.openUntilSuccess(name, new Options());
        // Reopening builds a new instance, registers it in place of the dropped one, and still
        // sees the value 7 written before close and repair.
        assertNotSame(db, reopened);
        assertSame(reopened, LevelDBFactory.getDB(name));
        assertArrayEquals(new byte[]{7}, reopened.get(key));
    }

    @Test
    public void openUntilSuccessByFolderRegistersTheDatabase() throws Exception {
        String name = folder.newFolder("db").getPath();
        // This overload takes only the folder and returns nothing useful to the test, so the
        // database is fetched back through the registry lookup.
        LevelDBFactory.openUntilSuccess(name);
        LevelDB db = LevelDBFactory.getDB(name);
        assertNotNull(db);
        db.put(new byte[]{1}, new byte[]{2});
        assertArrayEquals(new byte[]{2}, db.get(new byte[]{1}));
    }

    @Test
    public void openingALockedFolderUnderAnotherNameGivesNull() throws Exception {
        String name = folder.newFolder("db").getPath();
        LevelDBFactory.open(name, null);
        // Appending "/." names the same folder with a different string, so the registry lookup
        // misses and the real open meets the lock still held by the first instance.
        String alias = name + "/.";
        // Both open calls return null here instead of throwing, and openUntilSuccess does not keep
        // retrying.
        assertNull(LevelDBFactory.open(alias, null));
        assertNull(LevelDBFactory.openUntilSuccess(alias, null));
        // A failed open leaves nothing registered under the alias.
        assertNull(LevelDBFactory.getDB(alias));
    }

    @Test
    public void backupThenRestoreIntoAnotherDatabase() throws Exception {
        LevelDB db = LevelDBFactory.open(folder.newFolder("a").getPath(), null);
        byte[] longValue = new byte[700];
        Arrays.fill(longValue, (byte) 5);
        db.put(new byte[]{1, 1}, new byte[]{1});
        // 700 bytes is more than one byte can count, so the value length needs two bytes in the
        // backup.
        db.put(new byte[]{1, 2}, longValue);
        // An empty value must come back as an empty array, not as null.
        db.put(new byte[]{3}, new byte[0]);
        // lengths past one byte for the key and two for the value
        byte[] longKey = new byte[300];
        Arrays.fill(longKey, (byte) 4);
        byte[] hugeValue = new byte[70000];
        Arrays.fill(hugeValue, (byte) 6);
        db.put(longKey, hugeValue);
        String file = folder.getRoot().getPath() + "/backup.bin";
        db.backupToFile(file);

        // The restore target is a separate database in its own folder, so every record it returns
        // came from the backup file.
        LevelDB other = LevelDBFactory.open(folder.newFolder("b").getPath(), null);
        other.restoreFromFile(file);
        assertArrayEquals(new byte[]{1}, other.get(new byte[]{1, 1}));
        assertArrayEquals(longValue, other.get(new byte[]{1, 2}));
        assertArrayEquals(new byte[0], other.get(new byte[]{3}));
        assertArrayEquals(hugeValue, other.get(longKey));
    }
}
