/*
 * Keeps long counters in a LevelDB-backed map and spreads keys over a fixed array of reentrant
 * locks, picked by the hash of each key's byte encoding. The get, put and increment calls each
 * hold their key's lock. This way an increment's read-add-write cannot interleave with another of
 * these calls on a key that maps to the same lock.
 */
package vn.jalnovio.counter;

import java.util.Arrays;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import vn.jalnovio.LevelDBConfig;
import vn.jalnovio.LevelDB_Converter;
import vn.jalnovio.converter.Converter_Long;
import vn.jalnovio.map.LevelDB_Map;

public class LevelDB_LongCounter<K> extends LevelDB_Map<K, Long> {
    private final Lock[] lockers;

    public LevelDB_LongCounter(LevelDBConfig config, int locker, LevelDB_Converter<K> converter) {
        super(config, converter, Converter_Long.INSTANCE);
        // locker must be positive: zero makes getLock's floorMod throw ArithmeticException, and a
        // negative count fails here.
        this.lockers = new Lock[locker];
        for (int i = 0; i < locker; i++) {
            this.lockers[i] = new ReentrantLock();
        }
    }

    private synchronized Lock getLock(int hashcode) {
        // Negating Integer.MIN_VALUE leaves it negative, but floorMod still returns an index in
        // range.
        if (hashcode < 0) hashcode = -hashcode;
        return lockers[Math.floorMod(hashcode, this.lockers.length)];
    }

    @Override
    public Long get(K key) {
        byte[] k = keyToBytes(key);

        Lock lock = getLock(Arrays.hashCode(k));
        lock.lock();

        try {
            return super.get(key);
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void put(K key, Long value) {
        byte[] k = keyToBytes(key);

        Lock lock = getLock(Arrays.hashCode(k));
        lock.lock();

        try {
            super.put(key, value);
        } finally {
            lock.unlock();
        }
    }

    public long increment(K key, long val) {
        byte[] k = keyToBytes(key);

        Lock lock = getLock(Arrays.hashCode(k));
        lock.lock();

        try {
            Long current = super.get(key);
            // A missing key starts from val, so incrementing an absent key by 5 stores and returns
            // 5.
            if (current == null) {
                current = val;
            } else {
                current += val;
            }

            super.put(key, current);
            return current;
        } finally {
            lock.unlock();
        }
    }
}
