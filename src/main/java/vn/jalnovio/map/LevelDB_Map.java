package vn.jalnovio.map;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.jalnovio.LevelDBFactory;
import org.jalnovio.common.ByteUtils;
import org.jalnovio.common.LruMap;

import vn.jalnovio.LevelDBConfig;
import vn.jalnovio.LevelDB_Base;
import vn.jalnovio.LevelDB_Converter;

/**
 * DB Structure
 * +Info----: {dbIndex + {INFO:0x02}} -> lastUpdate + size + maxId (8 bytes each)
 * +Data----: {dbIndex + {DATA:0x01} + Key}
 */
public class LevelDB_Map<K, V> extends LevelDB_Base<K, V> {

    private class DumpRunnable implements Runnable {

        @Override
        public void run() {
            while (true) {
                try {
                    Thread.sleep(config.periodTime);
                } catch (InterruptedException ex) {
                    // An interrupt ends the loop after one last flush.
                    dump(true);
                    break;
                }
                dump(true);
            }
        }
    }

    private class OnShutdown implements Runnable {

        @Override
        public void run() {
            // Pending buffered updates are flushed when the DB shuts down.
            if (config.periodDump && !buffer.isEmpty()) {
                dump(true);
            }
        }
    }

    protected MapInfo info;
    private Lock changeLock;
    private ConcurrentHashMap<K, BufferedItem> buffer;
    private Lock dumpLock;
    private Thread dumpThread;
    private LruMap<K, V> cache;
    private static final byte DATA = 0x01;
    private static final byte[] DATA_BYTES = new byte[]{DATA};
    private static final byte INFO = 0x02;
    private static final byte[] INFO_BYTES = new byte[]{INFO};

    private class BufferedItem {

        public V value;
        public boolean put;
    }

    public LevelDB_Map(LevelDBConfig config, LevelDB_Converter<K> keyConverter, LevelDB_Converter<V> valueConverter) {
        super(keyConverter, valueConverter);
        this.config = config;
        this.prefix = config.dbIndex;
        this.prefixBytes = new byte[1];
        this.prefixBytes[0] = prefix;
        // nextBytes {dbIndex, INFO} sorts after every data key {dbIndex, DATA, ...}, so it bounds
        // this map's key range for iteration.
        this.next = (byte) (config.dbIndex + 1);
        this.nextBytes = new byte[2];
        this.nextBytes[0] = prefix;
        this.nextBytes[1] = INFO;
        this.rootDB = LevelDBFactory.getDB(config.dbName);
        if (rootDB == null) {
            System.out.println("WARNING: DB " + config.dbName + " is not initialized.");
        } else {
            info = getInfoPrivate();
        }
        // Caching is on only when cacheObject > 0.
        if (config.cacheObject > 0) {
            cache = new LruMap<>(config.cacheObject);
        } else {
            cache = null;
        }
        changeLock = new ReentrantLock();
        if (config.periodDump) {
            buffer = new ConcurrentHashMap<>();
            dumpLock = new ReentrantLock();
            dumpThread = new Thread(new DumpRunnable());
            dumpThread.setDaemon(true);
            dumpThread.start();
            rootDB.addShutDown(new OnShutdown());
        } else {
            buffer = null;
            dumpLock = null;
        }
    }

    private void dump(boolean periodTrigger) {

        // This check runs without the lock so the periodic thread skips idle rounds cheaply.
        if (buffer.isEmpty()) return;

        ConcurrentHashMap<K, BufferedItem> tmp;
        dumpLock.lock();
        try {
            // Checked again under the lock because another thread may already have swapped the
            // buffer. Periodic dumps flush any non-empty buffer, whatever its size.
            if (!periodTrigger && buffer.size() < config.bufferSize) return;
            // Writers keep using a fresh map while tmp is written out. Anything put after the swap
            // waits for the next dump.
            tmp = buffer;
            buffer = new ConcurrentHashMap<>();
        } finally {
            dumpLock.unlock();
        }
        rootDB.getStats().increDump();
        rootDB.getStats().increDumpItem(tmp.size());

        Set<Map.Entry<K, BufferedItem>> entrySet = tmp.entrySet();
        for (Map.Entry<K, BufferedItem> entry : entrySet) {
            K key = entry.getKey();
            BufferedItem data = entry.getValue();
            if (data.put) {
                basePut(key, data.value);
            } else {
                baseRemove(key);
            }
        }
    }

    private synchronized void basePut(K key, V value) {
        byte[] k = keyToBytes(key);
        byte[] v = valueToBytes(value);
        byte[] dbKey = ByteUtils.concat(prefixBytes, DATA_BYTES, k);
        // The existence check and the write happen together, so two writers cannot both count the
        // same new key.
        changeLock.lock();
        try {
            byte[] get = rootDB.get(dbKey);
            // Size grows only for a key not yet stored. For example, with size 5, putting a new
            // key gives 6, and putting the same key again stays at 6.
            if (get == null) {
                //chua ton tai trong DB
                incre(1);
            }
            //them moi/cap nhat->ton tai trong DB
            rootDB.put(dbKey, v);
        } finally {
            changeLock.unlock();
        }
    }

    private synchronized void baseRemove(K key) {
        byte[] k = keyToBytes(key);
        byte[] dbKey = ByteUtils.concat(prefixBytes, DATA_BYTES, k);
        changeLock.lock();
        try {
            byte[] get = rootDB.get(dbKey);
            // Size shrinks only when the record existed, so removing an absent key leaves it
            // unchanged.
            if (get != null) {
                //ton tai trong DB
                incre(-1);
            }
            //ko ton tai trong DB
            rootDB.remove(dbKey);
        } finally {
            changeLock.unlock();
        }
    }

    public V get(K key) {

        V value;
        if (cache != null) {
            value = cache.get(key);
            if (value != null) return value;
        }

        if (config.periodDump) {
            BufferedItem item = buffer.get(key);
            // A buffered entry is newer than the stored record, so it wins. For a buffered removal
            // its null value is returned.
            if (item != null) return item.value;
        }

        byte[] b = keyToBytes(key);
        if (b != null) {
            byte[] v = rootDB.get(ByteUtils.concat(prefixBytes, DATA_BYTES, b));
            if (v != null) {
                value = bytesToValue(v);
                if (cache != null) {
                    cache.put(key, value);
                }
                return value;
            }
        }
        return null;
    }

    public void put(K key, V value) {

        if (config.periodDump) {

            // Updates to existing keys are buffered because they leave the size unchanged. New
            // keys are written at once so incre(1) counts them immediately. A buffered removal
            // holds a null value, so get() reports its key as absent. Dropping that entry first
            // keeps a later dump from deleting the value written here.
            V exist = get(key);

            if (exist == null) {
                //ko ton tai trong DB
                dumpLock.lock();
                try {
                    buffer.remove(key);
                } finally {
                    dumpLock.unlock();
                }
                basePut(key, value);
            } else {
                BufferedItem item = new BufferedItem();
                item.value = value;
                item.put = true;
                dumpLock.lock();
                try {
                    buffer.put(key, item);
                } finally {
                    dumpLock.unlock();
                }
                // This size test runs outside dumpLock. dump(false) repeats it under the lock
                // before swapping.
                if (buffer.size() >= config.bufferSize) dump(false);
            }
        } else {
            basePut(key, value);
        }

        if (cache != null) {
            //put into cache
            cache.put(key, value);
        }
    }

    public void remove(K key) {

        // The cached value is dropped first so get() cannot return a removed value.
        if (cache != null) cache.remove(key);

        if (config.periodDump) {
            BufferedItem item = new BufferedItem();
            item.put = false;
            dumpLock.lock();
            try {
                buffer.put(key, item);
            } finally {
                dumpLock.unlock();
            }
            if (buffer.size() >= config.bufferSize) dump(false);
        }
        baseRemove(key);
    }

    public MapIterator<K, V> getIterator() {
        return new MapIterator<>(this, rootDB.getIterator(), kConverter, prefix, nextBytes);
    }

    public List<V> getList_ByPos(long from, long count) {
        List<V> list = new ArrayList<>();
        MapIterator<K, V> iterator = getIterator();
        try {
            iterator.seekToFirst();
            Map.Entry<K, V> entry;
            while ((entry = iterator.next()) != null) {
                // from skips entries before collecting. For example, from=10 and count=5 returns
                // the 11th to 15th values.
                if (from > 0) {
                    from--;
                } else {
                    list.add(entry.getValue());
                    // Since the check follows the add, a count of zero or less still returns one
                    // value when the map is not empty.
                    if (list.size() >= count) {
                        break;
                    }
                }
            }
            return list;
        } finally {
            iterator.close();
        }
    }

    public List<V> getList_ByPos_reverse(long from, long count) {
        List<V> list = new ArrayList<>();
        MapIterator<K, V> itertator = getIterator();
        try {
            itertator.seekToLast();
            Map.Entry<K, V> entry;
            while ((entry = itertator.prev()) != null) {
                if (from > 0) {
                    from--;
                } else {
                    list.add(entry.getValue());
                    if (list.size() >= count) {
                        break;
                    }
                }
            }
            return list;
        } finally {
            itertator.close();
        }
    }

    public List<V> getList(K fromKey, int count) {
        List<V> list = new ArrayList<>();
        MapIterator<K, V> itertator = getIterator();
        try {
            if (fromKey == null) {
                itertator.seekToFirst();
            } else {
                itertator.seek(fromKey);
                // The result of this next() is discarded, so the listing begins after the sought
                // position.
                itertator.next();
            }
            Map.Entry<K, V> entry;
            while ((entry = itertator.next()) != null) {
                list.add(entry.getValue());
                if (list.size() >= count) {
                    break;
                }
            }
            return list;
        } finally {
            itertator.close();
        }
    }

    public List<V> getList_reverse(K fromKey, int count) {
        List<V> list = new ArrayList<>();
        MapIterator<K, V> itertator = getIterator();
        try {
            if (fromKey == null) {
                itertator.seekToLast();
            } else {
                itertator.seek(fromKey);

            }
            Map.Entry<K, V> entry;
            while ((entry = itertator.prev()) != null) {
                list.add(entry.getValue());
                if (list.size() >= count) {
                    break;
                }
            }
            return list;
        } finally {
            itertator.close();
        }
    }

    //---- Info -----------------------------------
    private MapInfo getInfoPrivate() {
        byte[] data = rootDB.get(ByteUtils.concat(prefixBytes, INFO_BYTES));
        MapInfo i = new MapInfo();
        if (data != null) {
            // The info record is 24 bytes: lastUpdate, size and maxId at offsets 0, 8 and 16. With
            // no record, MapInfo keeps its defaults.
            i.lastUpdate = ByteUtils.byteArrayToLong(Arrays.copyOfRange(data, 0, 8));
            i.size = ByteUtils.byteArrayToLong(Arrays.copyOfRange(data, 8, 16));
            i.maxId = ByteUtils.byteArrayToLong(Arrays.copyOfRange(data, 16, 24));
        }
        return i;
    }

    /**
     * This returns a copy, so callers cannot change the live counters. If info is null, the copy
     * keeps its defaults.
     */
    public MapInfo getInfo() {
        MapInfo i = new MapInfo();
        if (info != null) {
            i.lastUpdate = info.lastUpdate;
            i.size = info.size;
            i.maxId = info.maxId;
        }
        return i;
    }

    protected synchronized void saveInfo() {
        rootDB.put(ByteUtils.concat(prefixBytes, INFO_BYTES),
                ByteUtils.concat(ByteUtils.longToByteArray(info.lastUpdate),
                        ByteUtils.longToByteArray(info.size),
                        ByteUtils.longToByteArray(info.maxId)));
    }

    /**
     * Every size change stamps lastUpdate and rewrites the whole info record.
     */
    private synchronized void incre(int value) {
        info.size += value;
        info.lastUpdate = System.currentTimeMillis();
        saveInfo();
    }
}
