/*
 * Long-keyed twin of the integer id map. lastId starts at the larger of the last stored key and
 * the saved maxId, put raises it for larger keys, and nextId returns the first id above it with no
 * stored value. Each change is copied into info.maxId and passed to saveInfo while the lock is
 * held.
 */
package vn.jalnovio.map;

import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import vn.jalnovio.LevelDBConfig;
import vn.jalnovio.LevelDB_Converter;
import vn.jalnovio.converter.Converter_Long;

public class LevelDB_LongId_Map<V> extends LevelDB_Map<Long, V> {

    private long lastId;
    private final Lock lock;

    public LevelDB_LongId_Map(LevelDBConfig config, LevelDB_Converter<V> valueConverter) {
        super(config, Converter_Long.INSTANCE, valueConverter);
        MapIterator<Long, V> itertator = getIterator();
        try {
            itertator.seekToLast();
            Map.Entry<Long, V> entry = itertator.prev();
            if (entry != null) {
                lastId = entry.getKey();
            } else {
                lastId = 0;
            }
        } finally {
            if (itertator != null) itertator.close();
        }
        // A stored key above the saved maxId wins and is written back, so info catches up with the
        // data.
        if (info.maxId < lastId) {
            info.maxId = lastId;
            saveInfo();
        } else {
            lastId = info.maxId;
        }
        this.lock = new ReentrantLock();
    }

    @Override
    public void put(Long key, V value) {
        this.lock.lock();
        try {
            // Smaller or equal keys leave lastId alone, so later ids from nextId stay above keys
            // already put.
            if (key > this.lastId) {
                this.lastId = key;
                info.maxId = this.lastId;
                saveInfo();
            }
        } finally {
            this.lock.unlock();
        }
        super.put(key, value);
    }

    public long nextId() {
        long id;
        this.lock.lock();
        try {
            this.lastId++;
            while (this.get(this.lastId) != null) {
                this.lastId++;
            }
            id = lastId;
            info.maxId = id;
            saveInfo();
        } finally {
            this.lock.unlock();
        }
        return id;
    }
}
