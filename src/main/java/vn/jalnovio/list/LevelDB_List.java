/*
 * Keeps ordered lists of values in a shared LevelDB store, one list per key. Each element is its
 * own record, and one info record per list holds the creation time, last update and size. Element
 * keys are the db index byte, LIST, the key length, the key bytes and a 4-byte position; info keys
 * use INFO in place of LIST and carry no position. get and every mutating method take a striped
 * lock chosen from the key's bytes, read the info record, read or rewrite element records, and
 * write back updated info. Range reads and shifts rely on the store's sorted iteration, bounded by
 * sameList, and ListIterator walks the info records to enumerate lists.
 */
package vn.jalnovio.list;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.iq80.leveldb.DBIterator;
import org.jalnovio.LevelDBFactory;
import org.jalnovio.common.ByteUtils;
import org.jalnovio.common.LruMap;

import vn.jalnovio.LevelDBConfig;
import vn.jalnovio.LevelDB_Base;
import vn.jalnovio.LevelDB_Converter;

public class LevelDB_List<K, V> extends LevelDB_Base<K, V> {

    private static final byte LIST = 1;
    private static final byte[] LIST_BYTES = new byte[]{LIST};
    private static final byte INFO = 2;
    private static final byte[] INFO_BYTES = new byte[]{INFO};
    /**
     * Lock stripes: a list's key bytes always hash to the same stripe, so operations on one list
     * run one at a time while lists on other stripes can proceed in parallel.
     */
    private final Lock[] lockers;

    private final LruMap<K, ListResult<K, V>> cache;

    public LevelDB_List(LevelDBConfig config, int locker, LevelDB_Converter<K> keyConverter, LevelDB_Converter<V> valueConverter) {
        super(keyConverter, valueConverter);

        // The store is looked up by name; when the factory returns null only a warning is printed
        // and construction continues.
        rootDB = LevelDBFactory.getDB(config.dbName);
        if (rootDB == null) {
            System.out.println("WARNING: ListDB " + config.dbName + " is not initialized.");
        }

        // The db index becomes the first byte of every key written here, which separates this
        // structure's records from others in the same store.
        this.prefix = config.dbIndex;
        this.prefixBytes = new byte[1];
        this.prefixBytes[0] = prefix;

        // Index plus one is the first byte of the next key range; ListIterator.seekToLast seeks
        // there to find this structure's end.
        this.next = (byte) (config.dbIndex + 1);
        this.nextBytes = new byte[1];
        this.nextBytes[0] = next;

        this.lockers = new Lock[locker];
        for (int i = 0; i < locker; i++) {
            this.lockers[i] = new ReentrantLock();
        }

        if (config.cacheObject > 0) {
            System.out.println("[LevelDB] Warning: LevelDB_List can not enable cache.");
        }
        this.cache = null;

        if (config.periodDump) {
            System.out.println("[LevelDB] Warning: LevelDB_List can not enable period dump.");
        }
    }

    // Element keys are laid out as [prefix, LIST, key length, key..., position]
    private boolean sameList(byte[] entryKey, byte[] keyBytes) {
        // Returns true only for this structure's element records of exactly this key; the scan
        // loops use it to stop once sorted iteration leaves the list.
        if (entryKey[0] != this.prefix) return false;
        if (entryKey[1] != LIST) return false;
        if (entryKey[2] != (byte) keyBytes.length) return false;

        return Arrays.equals(Arrays.copyOfRange(entryKey, 3, 3 + keyBytes.length), keyBytes);
    }

    /**
     * Same striping as the counter: the key hash is folded into 0..length-1, so every call for one
     * key contends on one lock.
     */
    private synchronized Lock getLock(int hashcode) {
        if (hashcode < 0) hashcode = -hashcode;
        return lockers[Math.floorMod(hashcode, this.lockers.length)];
    }

    /**
     * Decodes the 20-byte info value built by infoToBytes: bytes 8-15 are lastUpdate and bytes
     * 16-19 are size.
     */
    private ListInfo parseInfo(byte[] data) {
        ListInfo info = new ListInfo();
        info.createTime = ByteUtils.byteArrayToLong(data);
        info.lastUpdate = ByteUtils.byteArrayToLong(Arrays.copyOfRange(data, 8, 16));
        info.size = ByteUtils.byteArrayToInt(Arrays.copyOfRange(data, 16, 20));
        return info;
    }

    /**
     * The field order and widths (8, 8, 4) must stay in step with parseInfo, or every stored info
     * record would be misread.
     */
    public byte[] infoToBytes(ListInfo info) {
        return ByteUtils.concat(
                ByteUtils.longToByteArray(info.createTime),
                ByteUtils.longToByteArray(info.lastUpdate),
                ByteUtils.intToByteArray(info.size)
        );
    }

    /**
     * Returns up to count elements starting at index from, counted from the front or, when reverse
     * is set, from the end. A missing list yields a default ListInfo and no values; from at or
     * past size, or a count of zero or less, yields the stored info with no values.
     */
    public ListResult<K, V> get(K key, int from, int count, boolean reverse) {
        byte[] keyBytes = keyToBytes(key);

        Lock lock = getLock(Arrays.hashCode(keyBytes));
        lock.lock();

        try {
            ListResult<K, V> result = new ListResult<>();
            result.key = key;
            result.values = new ArrayList<>();

            byte[] data = rootDB.get(ByteUtils.concat(this.prefixBytes, new byte[]{INFO, (byte) keyBytes.length}, keyBytes));
            if (data != null) {
                result.info = this.parseInfo(data);
                result.reverse = reverse;

                if (from >= result.info.size || count <= 0) return result;

                DBIterator i = rootDB.getIterator();
                try {
                    // Reverse mode seeks to position size-from and steps back with prev(). For
                    // example, size 5 and from 1 seek to slot 4 and return slots 3, 2, 1, 0.
                    // Forward mode seeks onto slot from and returns it first.
                    byte[] posBytes = ByteUtils.intToByteArray(reverse ? (result.info.size - from) : from);
                    i.seek(ByteUtils.concat(new byte[]{this.prefix, LIST, (byte) keyBytes.length}, keyBytes, posBytes));

                    while (reverse ? i.hasPrev() : i.hasNext()) {
                        Map.Entry<byte[], byte[]> ent = reverse ? i.prev() : i.next();

                        byte[] k = ent.getKey();
                        // Stops when the scan reaches another list's or another structure's keys,
                        // so results never spill past this list.
                        if (!sameList(k, keyBytes)) {
                            break;
                        }

                        byte[] v = ent.getValue();

                        V e = this.bytesToValue(v);
                        result.values.add(e);

                        if (result.values.size() >= count) break;
                    }
                } finally {
                    // Closing runs on every path; an IOException from close is printed rather than
                    // thrown, so the collected result is still returned.
                    try {
                        i.close();
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }
            } else {
                result.info = new ListInfo();
            }

            return result;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Defaults of from 0 and count Integer.MAX_VALUE read the whole list.
     */
    public ListResult<K, V> get(K key) {
        return get(key, 0, Integer.MAX_VALUE);
    }

    public ListResult<K, V> get(K key, int from, int count) {
        return get(key, from, count, false);
    }

    /**
     * Reads the whole list from its last element back to its first.
     */
    public ListResult<K, V> get_reverse(K key) {
        return get(key, 0, Integer.MAX_VALUE, true);
    }

    public ListResult<K, V> get_reverse(K key, int from, int count) {
        return get(key, from, count, true);
    }

    /**
     * Reads the info record without taking the list's lock, and returns null for a missing list,
     * whereas get returns a default ListInfo.
     */
    public ListInfo getInfo(K key) {
        byte[] keyBytes = keyToBytes(key);

        byte[] data = rootDB.get(ByteUtils.concat(this.prefixBytes, new byte[]{INFO, (byte) keyBytes.length}, keyBytes));
        if (data != null) {
            return parseInfo(data);
        }

        return null;
    }

    /**
     * Writes value into slot position, overwriting any value already there. A position past the
     * end is clamped to size, which appends. Size grows only when the slot was empty: overwriting
     * slot 2 of a 5-element list keeps size 5, while position 9 writes slot 5 and makes size 6.
     */
    public ListInfo put(K key, V value, int position) {
        byte[] k = keyToBytes(key);

        Lock lock = getLock(Arrays.hashCode(k));
        lock.lock();

        try {
            byte[] kl = new byte[]{(byte) k.length};
            byte[] v = valueToBytes(value);

            byte[] infoBytes = ByteUtils.concat(this.prefixBytes, INFO_BYTES, kl, k);
            byte[] data = rootDB.get(infoBytes);

            ListInfo info;
            if (data == null) {
                info = new ListInfo();
                // The first write to a key creates the info record stamped with the current time.
                info.createTime = System.currentTimeMillis();
            } else {
                info = this.parseInfo(data);
            }

            if (position > info.size) position = info.size;

            byte[] posBytes = ByteUtils.intToByteArray(position);
            byte[] listBytes = ByteUtils.concat(this.prefixBytes, LIST_BYTES, kl, k, posBytes);

            byte[] vBytes = rootDB.get(listBytes);
            info.lastUpdate = System.currentTimeMillis();
            if (vBytes == null) {
                ++info.size;
            }

            // The info record is written before the element record, both while holding the list's
            // lock.
            rootDB.put(infoBytes, this.infoToBytes(info));
            rootDB.put(listBytes, v);

            return info;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Inserts value before the element at position, moving that element and all later ones up one
     * slot. Position is clamped into 0..size, and position size is a plain append that skips the
     * shift loop.
     */
    public ListInfo insert(K key, V value, int position) {
        byte[] keyBytes = keyToBytes(key);

        Lock lock = getLock(Arrays.hashCode(keyBytes));
        lock.lock();

        try {
            byte[] kl = new byte[]{(byte) keyBytes.length};
            byte[] valueBytes = valueToBytes(value);

            byte[] infoBytes = ByteUtils.concat(this.prefixBytes, INFO_BYTES, kl, keyBytes);

            byte[] data = rootDB.get(infoBytes);
            ListInfo info;
            if (data == null) {
                info = new ListInfo();
                info.createTime = System.currentTimeMillis();
            } else {
                info = this.parseInfo(data);
            }

            if (position < 0) position = 0;
            else if (position > info.size) position = info.size;
            byte[] posBytes = ByteUtils.intToByteArray(position);
            byte[] listBytes = ByteUtils.concat(this.prefixBytes, LIST_BYTES, kl, keyBytes, posBytes);

            if (position < info.size) {
                DBIterator i = rootDB.getIterator();

                try {
                    i.seek(ByteUtils.concat(new byte[]{this.prefix, LIST, (byte) keyBytes.length}, ByteUtils.increByteValue(keyBytes, 1)));

                    // Walk back from the end of the list, shifting each element up by one until the insert position
                    while (i.hasPrev()) {
                        Map.Entry<byte[], byte[]> ent = i.prev();

                        byte[] entKey = ent.getKey();
                        if (!sameList(entKey, keyBytes)) {
                            break;
                        }
                        byte[] entVal = ent.getValue();

                        // The last four key bytes are the element's position, and the record is
                        // copied to position+1. For example, with size 3 and an insert at 1, slot
                        // 2 moves to 3, then slot 1 moves to 2.
                        byte[] entPosBytes = Arrays.copyOfRange(entKey, entKey.length - 4, entKey.length);
                        byte[] shiftedBytes = ByteUtils.concat(this.prefixBytes, LIST_BYTES, kl, keyBytes, ByteUtils.increByteValue(entPosBytes, 1));

                        rootDB.put(shiftedBytes, entVal);

                        // Once the moved element is the one at the insert position, its old slot
                        // takes the new value and shifting ends, so slots below position are never
                        // touched.
                        if (Arrays.equals(entPosBytes, posBytes)) {
                            rootDB.put(entKey, valueBytes);
                            break;
                        }
                    }
                } finally {
                    try {
                        i.close();
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }
            }

            // Writes the new value at position. For an append this is the only element write;
            // after a shift it repeats the write made inside the loop.
            rootDB.put(listBytes, valueBytes);

            info.lastUpdate = System.currentTimeMillis();
            // Size always grows by one here, since insert never overwrites an element, unlike put
            // and add.
            ++info.size;

            rootDB.put(infoBytes, this.infoToBytes(info));

            return info;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Appends at slot size. If a record already occupies that slot, it is overwritten and size
     * stays the same, the same rule as put.
     */
    public ListInfo add(K key, V value) {
        byte[] k = keyToBytes(key);

        Lock lock = getLock(Arrays.hashCode(k));
        lock.lock();

        try {
            byte[] kl = new byte[]{(byte) k.length};
            byte[] v = valueToBytes(value);

            byte[] infoBytes = ByteUtils.concat(this.prefixBytes, INFO_BYTES, kl, k);
            byte[] data = rootDB.get(infoBytes);

            ListInfo info;
            if (data == null) {
                info = new ListInfo();
                info.createTime = System.currentTimeMillis();
            } else {
                info = this.parseInfo(data);
            }

            byte[] pos = ByteUtils.intToByteArray(info.size);
            byte[] listBytes = ByteUtils.concat(this.prefixBytes, LIST_BYTES, kl, k, pos);
            byte[] vBytes = rootDB.get(listBytes);

            info.lastUpdate = System.currentTimeMillis();
            if (vBytes == null) {
                ++info.size;
            }

            rootDB.put(infoBytes, this.infoToBytes(info));
            rootDB.put(listBytes, v);

            return info;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Deletes the element at position by copying each later value down one slot and removing the
     * last slot. For example, with 4 elements, removeAt 1 copies slot 2 into slot 1 and slot 3
     * into slot 2, removes slot 3, and stores size 3.
     */
    public ListInfo removeAt(K key, int position) {
        byte[] keyBytes = keyToBytes(key);

        Lock lock = getLock(Arrays.hashCode(keyBytes));
        lock.lock();

        try {
            DBIterator i = rootDB.getIterator();
            byte[] listBytes = ByteUtils.concat(new byte[]{this.prefix, LIST, (byte) keyBytes.length}, keyBytes, ByteUtils.intToByteArray(position));

            try {
                i.seek(listBytes);

                boolean detected = false;
                byte[] prevKey = null;

                // Shift every following element down by one, then drop the last slot
                while (i.hasNext()) {
                    Map.Entry<byte[], byte[]> ent = i.next();

                    byte[] entKey = ent.getKey();
                    if (!sameList(entKey, keyBytes)) {
                        break;
                    }

                    detected = true;

                    byte[] entVal = ent.getValue();
                    if (prevKey != null) {
                        // prevKey lags one entry behind, so each value lands in the slot just
                        // before its own. The first entry visited, at position itself, writes
                        // nothing and is overwritten on the next step.
                        rootDB.put(prevKey, entVal);
                    }
                    prevKey = entKey;
                }

                // detected stays false when no element of this list lies at or after position; the
                // store is then left untouched and a default ListInfo is returned.
                if (detected) {
                    rootDB.remove(prevKey);

                    byte[] infoBytes = ByteUtils.concat(new byte[]{this.prefix, INFO, (byte) keyBytes.length}, keyBytes);
                    byte[] data = rootDB.get(infoBytes);

                    ListInfo info;
                    if (data == null) {
                        info = new ListInfo();
                        info.createTime = System.currentTimeMillis();
                    } else {
                        info = this.parseInfo(data);
                    }

                    info.lastUpdate = System.currentTimeMillis();
                    info.size -= 1;

                    rootDB.put(infoBytes, this.infoToBytes(info));

                    return info;
                }
            } finally {
                try {
                    i.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }

            return new ListInfo();
        } finally {
            lock.unlock();
        }
    }

    /**
     * Deletes every element record from position 0 onward and then the info record; for a missing
     * list only the absent info key is removed.
     */
    public void remove(K key) {
        byte[] keyBytes = keyToBytes(key);

        Lock lock = getLock(Arrays.hashCode(keyBytes));
        lock.lock();

        try {
            byte[] kl = new byte[]{(byte) keyBytes.length};

            DBIterator i = rootDB.getIterator();
            byte[] listBytes = ByteUtils.concat(this.prefixBytes, LIST_BYTES, kl, keyBytes, ByteUtils.intToByteArray(0));

            try {
                i.seek(listBytes);

                while (i.hasNext()) {
                    Map.Entry<byte[], byte[]> ent = i.next();

                    byte[] entKey = ent.getKey();
                    if (!sameList(entKey, keyBytes)) {
                        break;
                    }

                    rootDB.remove(entKey);
                }

                byte[] infoBytes = ByteUtils.concat(this.prefixBytes, INFO_BYTES, kl, keyBytes);
                rootDB.remove(infoBytes);
            } finally {
                try {
                    i.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Removes the first element whose serialized bytes equal the serialized value, then shifts
     * later elements down as removeAt does; later equal elements stay in the list.
     */
    public ListInfo remove(K key, V value) {
        byte[] keyBytes = keyToBytes(key);

        Lock lock = getLock(Arrays.hashCode(keyBytes));
        lock.lock();

        try {
            byte[] kl = new byte[]{(byte) keyBytes.length};
            byte[] v = valueToBytes(value);

            DBIterator i = rootDB.getIterator();
            byte[] listBytes = ByteUtils.concat(this.prefixBytes, LIST_BYTES, kl, keyBytes, ByteUtils.intToByteArray(0));

            try {
                i.seek(listBytes);

                boolean detected = false;
                byte[] prevKey = null;

                while (i.hasNext()) {
                    Map.Entry<byte[], byte[]> ent = i.next();

                    byte[] entKey = ent.getKey();
                    if (!sameList(entKey, keyBytes)) {
                        break;
                    }

                    byte[] entVal = ent.getValue();
                    // Values are copied back only after the match is found, so elements before it
                    // keep their slots.
                    if (detected && prevKey != null) {
                        rootDB.put(prevKey, entVal);
                    }

                    if (Arrays.equals(ent.getValue(), v)) {
                        detected = true;
                    }

                    // From the match onward, prevKey follows every visited key, so after the loop
                    // it names the list's last slot, which is then removed.
                    if (detected) {
                        prevKey = entKey;
                    }
                }

                if (detected) {
                    rootDB.remove(prevKey);

                    byte[] infoBytes = ByteUtils.concat(this.prefixBytes, INFO_BYTES, kl, keyBytes);
                    byte[] data = rootDB.get(infoBytes);

                    ListInfo info;
                    if (data == null) {
                        info = new ListInfo();
                        info.createTime = System.currentTimeMillis();
                    } else {
                        info = this.parseInfo(data);
                    }

                    info.lastUpdate = System.currentTimeMillis();
                    info.size -= 1;

                    rootDB.put(infoBytes, this.infoToBytes(info));

                    return info;
                }
            } finally {
                try {
                    i.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
            // Without a match nothing is written and a default ListInfo is returned.
            return new ListInfo();
        } finally {
            lock.unlock();
        }
    }

    /**
     * Iterates this structure's info records, one per list, with INFO as the record type and
     * nextBytes marking the end of the key range; the caller has to close it.
     */
    public ListIterator<K, V> getIterator() {
        return new ListIterator<>(this, rootDB.getIterator(), kConverter, this.prefix, this.nextBytes, INFO);
    }
}
