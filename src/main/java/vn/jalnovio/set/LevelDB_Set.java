/*
 * Keeps, for each key, a set of values in a shared LevelDB, with every record starting with a
 * one-byte table prefix taken from config.dbIndex. Each member is its own record, keyed prefix,
 * SET, key length, key bytes, member id, and holding the encoded value. A separate INFO record per
 * key holds the creation time, last update time and member count. put and both remove methods keep
 * the member records and that count in step, and get and getFromId scan members only when the INFO
 * record exists. All five of these methods hold a striped lock picked by hashing the key bytes.
 */
package vn.jalnovio.set;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.iq80.leveldb.DBIterator;
import org.jalnovio.LevelDBFactory;
import org.jalnovio.common.ByteUtils;

import vn.jalnovio.LevelDBConfig;
import vn.jalnovio.LevelDB_Base;
import vn.jalnovio.LevelDB_Converter;

public abstract class LevelDB_Set<K, V> extends LevelDB_Base<K, V> {
  // DATA
  private static final byte SET = 1;
  /**
   * The second key byte splits a table into member records (1) and INFO records (2), so every
   * member record of this prefix sorts before every INFO record.
   */
  private static final byte[] SET_BYTES = {SET};
  // Info
  private static final byte INFO = 2;
  private static final byte[] INFO_BYTES = {INFO};


  /**
   * Striped locks: keys whose byte hashes land in the same slot share one lock, so work on one key
   * is serialized while most different keys proceed in parallel.
   */
  private final Lock[] lockers;


  public LevelDB_Set(
    LevelDBConfig config,
    int lockerNum,
    LevelDB_Converter<K> keyConverter,
    LevelDB_Converter<V> valueConverter) {
    super(keyConverter, valueConverter);
    this.prefix = config.dbIndex;
    this.prefixBytes = new byte[1];
    this.prefixBytes[0] = prefix;

    // The first prefix byte of the following table, passed on to SetIterator.
    this.next = (byte) (config.dbIndex + 1);
    this.nextBytes = new byte[1];
    this.nextBytes[0] = next;

    this.rootDB = LevelDBFactory.getDB(config.dbName);
    if (this.rootDB == null) {
      System.out.println("WARNING: DB " + config.dbName + " is not initialized.");
    }

    // Object caching and periodic dump are not supported here; these settings only print a
    // warning.
    if (config.cacheObject > 0) {
      System.out.println("[LevelDB] Warning: LevelDB_Set can not enable cached.");
    }

    // lockerNum must be at least 1; with zero slots, getLock fails in Math.floorMod with an
    // ArithmeticException.
    this.lockers = new Lock[lockerNum];
    for (int i = 0; i < lockerNum; i++) {
      lockers[i] = new ReentrantLock();
    }

    if (config.periodDump) {
      System.out.println("[LevelDB] Warning: LevelDB_Set can not enable period dump.");
    }


  }

  /**
   * Maps a hash of the key bytes to a lock slot, e.g. hash -7 with 4 slots becomes 7, and 7 mod 4
   * picks slot 3.
   */
  private synchronized Lock getLock(int hashcode) {
    if (hashcode < 0) {
      hashcode = -hashcode;
    }
    return lockers[Math.floorMod(hashcode, lockers.length)];
  }

  /**
   * Reads the 20-byte INFO layout: createTime in bytes 0-7, lastUpdate in bytes 8-15, size in
   * bytes 16-19.
   */
  private SetInfo parseInfo(byte[] data) {
    final SetInfo info = new SetInfo();
    info.createTime = ByteUtils.byteArrayToLong(data);
    info.lastUpdate = ByteUtils.byteArrayToLong(Arrays.copyOfRange(data, 8, 16));
    info.size = ByteUtils.byteArrayToInt(Arrays.copyOfRange(data, 16, 20));
    return info;
  }

  /**
   * Writes the same 20-byte layout that parseInfo reads, so the two must change together.
   */
  public byte[] infoToBytes(SetInfo info) {
    return ByteUtils.concat(
      ByteUtils.longToByteArray(info.createTime),
      ByteUtils.longToByteArray(info.lastUpdate),
      ByteUtils.intToByteArray(info.size)
    );
  }

  /**
   * Pages through one key's members in id order, skipping the first from entries and returning at
   * most count values, together with the parsed INFO record.
   */
  private SetResult<K, V> get(final K key, int from, int count, boolean reverse) {
    final byte[] b = keyToBytes(key);
    final Lock lock = getLock(Arrays.hashCode(b));
    lock.lock();
    try {
      final SetResult<K, V> result = new SetResult<K, V>();
      result.key = key;
      result.values = new ArrayList<V>();
      result.reverse = reverse;

      // Without an INFO record the key has no set, so no scan happens and an empty SetInfo is
      // returned.
      final byte[] data = rootDB.get(ByteUtils.concat(prefixBytes, new byte[]{INFO, (byte) b.length}, b));
      if (data != null) {
        result.info = parseInfo(data);

        final DBIterator i = rootDB.getIterator();
        try {
          if (!reverse) {
            // Forward scans start at the first member record of this key, because member ids
            // follow the key bytes.
            i.seek(ByteUtils.concat(new byte[]{prefix, SET, ((byte) b.length)}, b));
          } else {
            // The seek target uses the key bytes raised by increByteValue, so that stepping back
            // with prev reaches this key's last members first.
            i.seek(ByteUtils.concat(new byte[]{prefix, SET, ((byte) b.length)}, ByteUtils.increByteValue(b, 1)));
          }


          while (reverse ? i.hasPrev() : i.hasNext()) {
            final Map.Entry<byte[], byte[]> ent = reverse ? i.prev() : i.next();
            byte[] k = ent.getKey();
            // Leaving the SET records of this prefix, or reaching another key's members, ends the
            // scan.
            if ((k[0] != prefix) || (k[1] != SET)) {
              break;
            }
            final int keyLen = k[2] & 0xff;
            final byte[] entKey = Arrays.copyOfRange(k, 3, keyLen + 3);
            if (!Arrays.equals(b, entKey)) {
              break;
            } else {
              // Skips from matches before collecting, e.g. from=2, count=3 over ten members
              // returns the third, fourth and fifth.
              if (from > 0) {
                from--;
                continue;
              } else {
                final byte[] v = ent.getValue();
                final V e = bytesToValue(v);
                result.values.add(e);
                // The size check runs after adding, so a count of zero or less still returns one
                // value.
                if (result.values.size() >= count) {
                  break;
                }
              }
            }
          }
        } finally {
          try {
            i.close();
          } catch (IOException ex) {
            ex.printStackTrace();
          }
        }
      } else {
        result.info = new SetInfo();
      }
      return result;
    } finally {
      lock.unlock();
    }
  }

  /**
   * Returns every member, since Integer.MAX_VALUE is never reached in practice.
   */
  public SetResult<K, V> get(final K key) {
    return get(key, 0, Integer.MAX_VALUE);
  }

  public SetResult<K, V> get(final K key, int from, int count) {
    return get(key, from, count, false);
  }

  public SetResult<K, V> get_reverse(final K key, int from, int count) {
    return get(key, from, count, true);
  }

  /**
   * Like get, but pages from the position of a given member's id instead of by skip count; paging
   * stops at count values or at the end of this key's members.
   */
  private SetResult<K, V> getFromId(final K key, V from, int count, boolean reverse) {
    final byte[] b = keyToBytes(key);
    final Lock lock = getLock(Arrays.hashCode(b));
    lock.lock();
    try {
      final SetResult<K, V> result = new SetResult<K, V>();
      result.key = key;
      result.values = new ArrayList<V>();
      result.reverse = reverse;

      final byte[] data = rootDB.get(ByteUtils.concat(prefixBytes, new byte[]{INFO, (byte) b.length}, b));
      if (data != null) {
        result.info = parseInfo(data);

        final byte[] v = valueToId(from);
        final DBIterator i = rootDB.getIterator();

        try {
          if (!reverse) {
            // Forward paging seeks past the id of from, while the reverse branch seeks to that id
            // and steps back with prev.
            i.seek(ByteUtils.concat(new byte[]{prefix, SET, ((byte) b.length)}, b, ByteUtils.increByteValue(v, 1)));
          } else {
            i.seek(ByteUtils.concat(new byte[]{prefix, SET, ((byte) b.length)}, b, v));
          }
          while (reverse ? i.hasPrev() : i.hasNext()) {
            final Map.Entry<byte[], byte[]> ent = reverse ? i.prev() : i.next();
            byte[] k = ent.getKey();

            if ((k[0] != prefix) || (k[1] != SET)) {
              break;
            }
            int keyLen = k[2] & 0xff;
            byte[] entKey = Arrays.copyOfRange(k, 3, keyLen + 3);
            if (!Arrays.equals(b, entKey)) {
              break;
            }

            byte[] ev = ent.getValue();
            final V e = bytesToValue(ev);
            result.values.add(e);
            if (result.values.size() >= count) {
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
      } else {
        result.info = new SetInfo();
      }
      return result;
    } finally {
      lock.unlock();
    }
  }

  public SetResult<K, V> getFromId(final K key, V from, int count) {
    return getFromId(key, from, count, false);
  }

  public SetResult<K, V> getFromId_reverse(final K key, V from, int count) {
    return getFromId(key, from, count, true);
  }

  /**
   * Takes no lock and reports true only when the record at this member's key exists and its stored
   * bytes equal vConverter's encoding of value.
   */
  public boolean exist(K key, V value) {
    final DBIterator i = rootDB.getIterator();
    final byte[] b = keyToBytes(key);
    final byte[] v = vConverter.objectToBytes(value);
    final byte[] setKey = ByteUtils.concat(new byte[]{prefix, SET, ((byte) b.length)}, b, valueToId(value));
    i.seek(setKey);
    Map.Entry<byte[], byte[]> entry = i.hasNext() ? i.next() : null;
    try {
      i.close();
    } catch (IOException e) {

    }
    if (entry == null) {
      return false;
    }
    return Arrays.equals(setKey, entry.getKey()) && Arrays.equals(v, entry.getValue());
  }

  /**
   * Returns null when the key has no set, whereas get returns an empty SetInfo in that case.
   */
  public SetInfo getInfo(K key) {
    byte[] b = keyToBytes(key);
    byte[] data = rootDB.get(ByteUtils.concat(new byte[]{prefix, INFO, (byte) b.length}, b));
    if (data != null) {
      return parseInfo(data);
    }
    return null;
  }

  /**
   * Adds a member keyed by valueToId and returns the set's info; if a record with that id already
   * exists, nothing is written and the stored info is returned unchanged.
   */
  public SetInfo put(final K key, final V value) {
    byte[] k = keyToBytes(key);
    final Lock lock = getLock(Arrays.hashCode(k));
    lock.lock();
    try {
      byte[] kl = {(byte) k.length};
      byte[] v = valueToBytes(value);
      byte[] id = valueToId(value);

      final byte[] keyBytes = ByteUtils.concat(prefixBytes, SET_BYTES, kl, k, id);
      byte[] vBytes = rootDB.get(keyBytes);

      SetInfo info;
      final byte[] infoBytes = ByteUtils.concat(prefixBytes, INFO_BYTES, kl, k);
      final byte[] data = rootDB.get(infoBytes);
      if (data == null) {
        info = new SetInfo();
        info.createTime = System.currentTimeMillis();
      } else {
        info = parseInfo(data);
      }

      // Only a new id bumps size and lastUpdate, so adding the same member twice counts it once.
      if (vBytes == null) {
        info.lastUpdate = System.currentTimeMillis();
        info.size++;

        // The INFO record is written before the member record, each as a separate put.
        rootDB.put(infoBytes, infoToBytes(info));
        rootDB.put(keyBytes, v);
      }

      return info;
    } finally {
      lock.unlock();
    }
  }

  /**
   * Deletes a key's whole set: the INFO record first, then each member record found by scanning
   * forward from the key's first member.
   */
  public void remove(final K key) {
    byte[] b = keyToBytes(key);
    final Lock lock = getLock(Arrays.hashCode(b));
    lock.lock();
    try {
      final byte[] infoBytes = ByteUtils.concat(new byte[]{prefix, INFO, (byte) b.length}, b);
      final byte[] data = rootDB.get(infoBytes);
      if (data != null) {
        // The member scan runs only when an INFO record exists.
        rootDB.remove(infoBytes);
        final DBIterator i = rootDB.getIterator();

        try {
          i.seek(ByteUtils.concat(new byte[]{prefix, SET, ((byte) b.length)}, b));
          while (i.hasNext()) {
            final Map.Entry<byte[], byte[]> ent = i.next();
            byte[] k = ent.getKey();
            if ((k[0] != prefix) || (k[1] != SET)) {
              break;
            }
            final int keyLen = k[2] & 0xff;
            final byte[] entKey = Arrays.copyOfRange(k, 3, keyLen + 3);
            if (!Arrays.equals(b, entKey)) {
              break;
            } else {
              rootDB.remove(k);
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
    } finally {
      lock.unlock();
    }
  }

  /**
   * Deletes one member and returns the updated info, or null when no record exists for that
   * member's id.
   */
  public SetInfo remove(final K key, final V value) {

    byte[] k = keyToBytes(key);
    final Lock lock = getLock(Arrays.hashCode(k));
    lock.lock();
    try {
      byte[] kl = {(byte) k.length};
      // The encoded value is computed and not used; membership is decided by the id alone.
      valueToBytes(value);
      byte[] id = valueToId(value);

      final byte[] keyBytes = ByteUtils.concat(prefixBytes, SET_BYTES, kl, k, id);
      final byte[] vBytes = rootDB.get(keyBytes);

      if (vBytes == null) {
        return null;
      }

      final byte[] infoBytes = ByteUtils.concat(prefixBytes, INFO_BYTES, kl, k);
      final byte[] data = rootDB.get(infoBytes);

      SetInfo info;
      // A member without an INFO record gets a fresh SetInfo here, so its size can go below zero
      // after the decrement.
      if (data == null) {
        info = new SetInfo();
        info.createTime = System.currentTimeMillis();
      } else {
        info = parseInfo(data);
      }

      info.lastUpdate = System.currentTimeMillis();
      info.size--;

      rootDB.put(infoBytes, infoToBytes(info));
      rootDB.remove(keyBytes);

      return info;
    } finally {
      lock.unlock();
    }

  }

  // ITERATOR
  public SetIterator<K, V> getIterator() {
    // Each SetIterator step yields one whole set rather than one member record.
    return new SetIterator<K, V>(this, rootDB.getIterator(), kConverter, prefix, nextBytes, INFO);
  }

  /**
   * Supplies the sort key of a member; values with equal ids count as the same member, and ids set
   * the order in which get and getFromId return values.
   */
  public abstract byte[] valueToId(V value);

}
