/*
 * Hands out increasing integer ids for an Integer-keyed map. The highest known id is kept in
 * lastId and mirrored into info.maxId. The constructor starts from the larger of the last stored
 * key and the saved maxId. After that, put and nextId raise the id under the lock and call
 * saveInfo.
 */
package vn.jalnovio.map;

import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import vn.jalnovio.LevelDBConfig;
import vn.jalnovio.LevelDB_Converter;
import vn.jalnovio.converter.Converter_Integer;

public class LevelDB_IntId_Map<V> extends LevelDB_Map<Integer, V> {

    private int lastId;
    private final Lock lock;

    public LevelDB_IntId_Map(LevelDBConfig config, LevelDB_Converter<V> valueConverter) {
        super(config, Converter_Integer.INSTANCE, valueConverter);
        MapIterator<Integer, V> itertator = getIterator();
        try {
            itertator.seekToLast();
            // This yields null for an empty map, or when the entry found is not a data record of
            // this prefix, so lastId stays zero.
            Map.Entry<Integer, V> entry = itertator.prev();
            if (entry != null) {
                lastId = entry.getKey();
            } else {
                lastId = 0;
            }
        } finally {
            if (itertator != null) itertator.close();
        }
        if (info.maxId < lastId) {
            info.maxId = lastId;
            saveInfo();
        } else {
            // The cast keeps only the low 32 bits of the stored long.
            lastId = (int) info.maxId;
        }
        this.lock = new ReentrantLock();
    }

    @Override
    public void put(Integer key, V value) {
        this.lock.lock();
        try {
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

    public int nextId() {
        int id;
        this.lock.lock();
        try {
            // Ids that already hold a value are skipped: with lastId 5 and keys 6 and 7 stored,
            // the result is 8.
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
