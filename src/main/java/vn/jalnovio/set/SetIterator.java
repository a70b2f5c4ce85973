/*
 * Walks a set table key by key, turning the member records of each key into one entry holding the
 * key and its full SetResult. After reading a member record, convertEntry loads the whole set
 * through LevelDB_Set.get and reseeks the underlying iterator past or onto that key's records, so
 * the next step lands on a neighbouring key.
 */
package vn.jalnovio.set;

import java.io.Closeable;
import java.util.AbstractMap;
import java.util.Arrays;
import java.util.Map;

import org.iq80.leveldb.DBIterator;
import org.jalnovio.common.ByteUtils;

import vn.jalnovio.LevelDB_Converter;

public class SetIterator<K, V> implements Closeable {
  // DATA
  private static final byte SET = 1;
  // Info
  private static final byte INFO = 2;

  DBIterator iterator;
  LevelDB_Set<K, V> db;
  LevelDB_Converter<K> kConverter;
  byte prefix;
  byte info;
  byte[] prefixBytes;
  byte[] nextBytes;


  public SetIterator(
    LevelDB_Set<K, V> db,
    DBIterator it,
    LevelDB_Converter<K> kConverter,
    byte prefix,
    byte[] nextBytes,
    byte info) {
    this.db = db;
    this.iterator = it;
    this.kConverter = kConverter;
    this.prefix = prefix;
    this.nextBytes = nextBytes;
    this.info = info;

    this.prefixBytes = new byte[]{this.prefix};

  }

  /**
   * Returns null for records outside this table's SET records, such as INFO records, which also
   * ends a walk.
   */
  private Map.Entry<K, SetResult<K, V>> convertEntry(final Map.Entry<byte[], byte[]> entry, final boolean prev) {
    if (entry == null) {
      return null;
    }
    byte[] key = entry.getKey();
    if (prefix != key[0]) {
      return null;
    }
    if (key[1] != SET) {
      return null;
    }

    final byte keyLen = key[2];
    key = Arrays.copyOfRange(key, 3, (keyLen & 0xff) + 3);
    K keyObj = kConverter.bytesToObject(key);

    // Loads the whole set under the key's lock, so each step costs a full read of the set.
    final SetResult<K, V> result = db.get(keyObj);

    Map.Entry<K, SetResult<K, V>> rs = new AbstractMap.SimpleEntry<K, SetResult<K, V>>(keyObj, result);

    // Forward steps seek to the key's member range raised by increByteValue, skipping its
    // remaining members; backward steps seek to the key's first member so prev reaches the
    // previous key.
    final byte[] seekBytes = ByteUtils.concat(new byte[]{prefix, SET, keyLen}, key);
    if (prev) {
      iterator.seek(seekBytes);
    } else {
      iterator.seek(ByteUtils.increByteValue(seekBytes, 1));
    }
    return rs;
  }

  public void seekToFirst() {
    iterator.seek(prefixBytes);
  }

  /**
   * Seeks to this table's INFO records so prev lands on the last member record, falling back to
   * the database's last record if nothing lies before it.
   */
  public void seekToLast() {
    iterator.seek(new byte[]{prefix, INFO});
    if (!iterator.hasPrev()) {
      iterator.seekToLast();
    }

  }

  /**
   * Positions at the first member record of the given key, so the next call to next returns that
   * key's set.
   */
  public void seek(K key) {
    if (iterator!=null){
      final byte[] b = kConverter.objectToBytes(key);
      iterator.seek(ByteUtils.concat(new byte[]{prefix, SET, (byte) b.length}, b));
    }

  }

  private boolean hasNext() {
    return (iterator != null) && iterator.hasNext();
  }

  private boolean hasPrev() {
    return (iterator != null) && iterator.hasPrev();
  }

  /**
   * Returns null both at the end of the database and when convertEntry rejects the record.
   */
  public Map.Entry<K, SetResult<K, V>> next() {
    if (!hasNext()) {
      System.out.println("Not has next!");

      return null;
    }
    return convertEntry(iterator.next(), false);
  }

  public Map.Entry<K, SetResult<K, V>> prev() {
    if (!hasPrev()) {
      return null;
    }
    return convertEntry(iterator.prev(), true);
  }

  @Override
  public void close() {
    try {
      iterator.close();
    } catch (Exception e) {
    }
  }
}
