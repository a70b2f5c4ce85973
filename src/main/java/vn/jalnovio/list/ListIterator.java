/*
 * Walks the lists stored by one LevelDB_List in key order by stepping over their info records and
 * loading each whole list through that LevelDB_List. Each next or prev call converts one info
 * entry, then reseeks the DBIterator onto or past that list's info key, so the following call
 * reaches the neighbouring list. Meeting a key of another record type or db index ends the walk
 * with null.
 */
package vn.jalnovio.list;

import java.io.Closeable;
import java.util.AbstractMap;
import java.util.Arrays;
import java.util.Map;

import org.iq80.leveldb.DBIterator;
import org.jalnovio.common.ByteUtils;

import vn.jalnovio.LevelDB_Converter;

public class ListIterator<K, V> implements Closeable {
    DBIterator iterator;
    LevelDB_List<K, V> db;
    LevelDB_Converter<K> kConverter;
    byte prefix;
    byte info;
    byte[] nextBytes;

    public ListIterator(LevelDB_List<K, V> db, DBIterator it, LevelDB_Converter<K> kConverter, byte prefix, byte[] nextBytes, byte info) {
        this.db = db;
        this.iterator = it;
        this.kConverter = kConverter;
        this.prefix = prefix;
        this.nextBytes = nextBytes;
        this.info = info;
    }

    // Loads the whole list for the entry's key and repositions the iterator past (or onto) that key
    private Map.Entry<K, ListResult<K, V>> convertEntry(Map.Entry<byte[], byte[]> entry, boolean prev) {
        // Returns null to end iteration when there is no entry, or when the entry belongs to
        // another structure or is not an info record.
        if (entry == null) return null;

        byte[] key = entry.getKey();
        if (this.prefix != key[0]) return null;
        if (this.info != key[1]) return null;

        byte keyLen = key[2];
        // Masking with 0xff reads length bytes for 128 to 255 as positive lengths.
        key = Arrays.copyOfRange(key, 3, (keyLen & 0xff) + 3);

        K keyObj = this.kConverter.bytesToObject(key);
        // db.get takes the list's stripe lock and reads all of its elements.
        ListResult<K, V> result = db.get(keyObj);

        Map.Entry<K, ListResult<K, V>> rs = new AbstractMap.SimpleEntry<>(keyObj, result);

        byte[] seekBytes = ByteUtils.concat(new byte[]{this.prefix, this.info, keyLen}, key);
        // Going forward, seeking past this info key makes next() return the following list; going
        // backward, seeking onto it makes prev() return the one before.
        if (prev) iterator.seek(seekBytes);
        else iterator.seek(ByteUtils.increByteValue(seekBytes, 1));

        return rs;
    }

    public void seekToFirst() {
        // [prefix, INFO] sorts before any info key with a length and key appended, so the seek
        // lands on the first list.
        iterator.seek(new byte[]{this.prefix, this.info});
    }

    public void seekToLast() {
        // Seeks to the first key of the next db index so prev() reaches this structure's last key;
        // if nothing precedes that point, it falls back to the store's last entry.
        iterator.seek(nextBytes);
        if (!iterator.hasPrev()) iterator.seekToLast();
    }

    public void seek(K key) {
        if (this.iterator != null) {
            byte[] b = this.kConverter.objectToBytes(key);
            iterator.seek(ByteUtils.concat(new byte[]{this.prefix, this.info, (byte) b.length}, b));
        }
    }

    private boolean hasNext() {
        return this.iterator != null && this.iterator.hasNext();
    }

    private boolean hasPrev() {
        return this.iterator != null && this.iterator.hasPrev();
    }

    public Map.Entry<K, ListResult<K, V>> next() {
        if (!this.hasNext()) return null;
        return this.convertEntry(this.iterator.next(), false);
    }

    public Map.Entry<K, ListResult<K, V>> prev() {
        if (!this.hasPrev()) return null;
        return this.convertEntry(this.iterator.prev(), true);
    }

    @Override
    public void close() {
        try {
            // Any exception from closing the underlying iterator is swallowed.
            this.iterator.close();
        } catch (Exception ex) {
        }
    }
}
