/*
 * Walks a LevelDB iterator over one map's records, whose keys are a prefix byte, a DATA byte and
 * the encoded key. The seek methods position the raw iterator. next and prev step it and turn each
 * raw entry into the decoded key and a value freshly read from the map. They return null at either
 * end, or on a record outside this prefix's data range.
 */
package vn.jalnovio.map;

import java.io.Closeable;
import java.util.AbstractMap;
import java.util.Arrays;
import java.util.Map;

import org.iq80.leveldb.DBIterator;
import org.jalnovio.common.ByteUtils;

import vn.jalnovio.LevelDB_Converter;

public class MapIterator<K, V> implements Closeable {

    DBIterator iterator;
    LevelDB_Map<K, V> db;
    LevelDB_Converter<K> kConverter;
    byte prefix;
    byte[] prefixBytes;
    byte[] nextBytes;
    private static final byte DATA = 0x01;
    private static final byte[] DATA_BYTES = new byte[]{DATA};

    public MapIterator(LevelDB_Map<K, V> db, DBIterator it, LevelDB_Converter<K> kConverter, byte prefix,
            byte[] nextBytes) {
        this.db = db;
        this.iterator = it;
        this.kConverter = kConverter;
        this.prefix = prefix;
        this.nextBytes = nextBytes;
        this.prefixBytes = new byte[]{prefix};
    }

    /**
     * The raw value is ignored: the value comes from db.get on the decoded key, so a key with no
     * value yields null.
     */
    private Map.Entry<K, V> convertEntry(Map.Entry<byte[], byte[]> entry, boolean reverse) {
        if (entry == null) {
            return null;
        }
        byte[] key = entry.getKey();
        if (prefix != key[0]) {
            //return null if prefix not match
            return null;
        }
        if (DATA != key[1]) {
            //not a data record (e.g. the INFO block)
            return null;
        }
        // Drops the two header bytes, leaving the converter's encoding of the key.
        key = Arrays.copyOfRange(key, 2, key.length);
        K keyObj = kConverter.bytesToObject(key);
        V valueObj = db.get(keyObj);
        if (valueObj != null) {
            return new AbstractMap.SimpleEntry<>(keyObj, valueObj);
        }
        return null;
    }

    public void seekToFirst() {
        iterator.seek(ByteUtils.concat(prefixBytes, DATA_BYTES));
    }

    public void seekToLast() {
        // Seeking to nextBytes lets a following prev step back to the entry just before it. When
        // nothing lies before that point, the iterator moves to the end of the whole store
        // instead.
        iterator.seek(nextBytes);
        if (!iterator.hasPrev()) {
            iterator.seekToLast();
        }
    }

    public void seek(K key) {
        if (iterator != null) {
            iterator.seek(ByteUtils.concat(prefixBytes, DATA_BYTES, kConverter.objectToBytes(key)));
        }
    }

    private boolean hasNext() {
        return iterator != null && iterator.hasNext();
    }

    private boolean hasPrev() {
        return iterator != null && iterator.hasPrev();
    }

    public Map.Entry<K, V> next() {
        if (!hasNext()) {
            return null;
        }
        return convertEntry(iterator.next(), false);
    }

    public Map.Entry<K, V> prev() {
        if (!hasPrev()) {
            return null;
        }
        return convertEntry(iterator.prev(), true);
    }

    @Override
    public void close() {
        try {
            iterator.close();
        } catch (Exception ex) {
        }
    }
}
