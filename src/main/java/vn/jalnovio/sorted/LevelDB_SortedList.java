/*
 * Keeps, for each key, a list of values ranked by a long sort value. Everything is stored in one
 * LevelDB under a one-byte prefix, using three record types. A VALUE index maps a key and value id
 * to the current sort value. LIST records embed the sort value in their keys, so byte order gives
 * rank order. An INFO record holds create time, last update and size. Reads through get, and every
 * change, first take a striped lock chosen by the hash of the key bytes; changes then go through
 * basePut or baseRemove, which update the LIST, VALUE and INFO records together. Subclasses supply
 * valueToId, which decides when two values count as the same member.
 */
package vn.jalnovio.sorted;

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

//*****************************************
//prefix  type   where                  =  data
//[ 0]    ...    [kl] [k] [id]           = sorted value
//[ 1]    ...    [kl] [k] [sorted] [id]  = value
//[ 2]    ...    [kl] [k]                = SortedInfo
//*****************************************
public abstract class LevelDB_SortedList<K, V> extends LevelDB_Base<K, V> {
	/* configuration */
	private static final byte VALUE = 0;
	private final static byte[] VALUE_BYTES = new byte[] { VALUE };
	private static final byte LIST = 1;
	private final static byte[] LIST_BYTES = new byte[] { LIST };
	static final byte INFO = 2;
	private final static byte[] INFO_BYTES = new byte[] { INFO };
	/**
	 * SORTED is not written as a record here; it is one above INFO and serves as an upper bound
	 * past a prefix's INFO records in SortedIterator.seekToLast.
	 */
	static final byte SORTED = 3;
	private final static byte[] SORTED_BYTES = new byte[] { SORTED };

	//locker
	private final Lock[] lockers;

	//********** Constructor **********/
	public LevelDB_SortedList(LevelDBConfig config, int locker, LevelDB_Converter<K> keyConverter, LevelDB_Converter<V> valueConverter) {
		super(keyConverter, valueConverter);
		prefix = config.dbIndex;
		prefixBytes = new byte[] { prefix };
		next = (byte) (config.dbIndex + 1);
		nextBytes = new byte[] { next };
		rootDB = LevelDBFactory.getDB(config.dbName);
		// A missing DB only prints a warning; construction still finishes.
		if (rootDB == null) {
			System.out.println("WARNING: DB " + config.dbName + " is not initialized.");
		}
		// The locker count must be positive, since getLock takes the hash modulo this length and
		// zero would throw ArithmeticException; keys mapped to different locks can change at the
		// same time.
		lockers = new Lock[locker];
		for (int i = 0; i < locker; i++) {
			lockers[i] = new ReentrantLock();
		}
		if (config.periodDump) {
			System.out.println("[LevelDB] Warning: LevelDB_SortedList can not enable period dump.");
		}
	}

	//********** Locker **********/
	private synchronized Lock getLock(int hashcode) {
		// Each key's bytes always hash to the same lock, so all locked operations on one key run
		// one at a time.
		if (hashcode < 0) {
			hashcode = -hashcode;
		}
		// Math.abs guards against Integer.MIN_VALUE staying negative after negation
		return lockers[Math.abs(hashcode % lockers.length)];
	}

	//************Sorted DB internal function ****************//
	private byte[] getKeyValueBytes(K key, V value) {
		byte[] k = keyToBytes(key);
		// The key length is stored in one byte and read back with & 0xff, so key bytes must not
		// exceed 255. This VALUE key maps one member of the list to its 8-byte sort value.
		return ByteUtils.concat(prefixBytes, VALUE_BYTES, new byte[] { (byte) k.length }, k, valueToId(value));
	}

	/**
	 * Returns the sort value stored for this value's id under the key, or null when the value is
	 * not in the list.
	 */
	private byte[] getSortedValue(K key, V value) {
		return rootDB.get(getKeyValueBytes(key, value));
	}

	//********** SortedInfo internal functions **********//
	private SortedInfo parseInfo(byte[] data) {
		// Decodes the 20-byte layout written by infoToBytes: createTime in bytes 0-7, lastUpdate
		// in 8-15, size in 16-19.
		SortedInfo info = new SortedInfo();
		info.createTime = ByteUtils.byteArrayToLong(data);
		info.lastUpdate = ByteUtils.byteArrayToLong(Arrays.copyOfRange(data, 8, 16));
		info.size = ByteUtils.byteArrayToInt(Arrays.copyOfRange(data, 16, 20));
		return info;
	}

	public byte[] infoToBytes(SortedInfo info) {
		return ByteUtils.concat(ByteUtils.longToByteArray(info.createTime), ByteUtils.longToByteArray(info.lastUpdate), ByteUtils.intToByteArray(info.size));
	}

	//********** Getter function **********//
	public abstract byte[] valueToId(V value);

	/**
	 * Skips the first from items, then returns up to count items in ascending sort order, or
	 * descending when reverse is set, together with the decoded INFO. A key with no INFO record
	 * gives an empty list and a fresh SortedInfo.
	 */
	public SortedResult<K, V> get(K key, int from, int count, boolean reverse) {
		byte[] b = keyToBytes(key);
		Lock lock = getLock(Arrays.hashCode(b));
		lock.lock();
		try {
			SortedResult<K, V> result = new SortedResult<K, V>();
			result.key = key;
			result.values = new ArrayList<SortedItem<V>>();
			// 1. Get info
			byte[] data = rootDB.get(ByteUtils.concat(prefixBytes, INFO_BYTES, new byte[] { (byte) b.length }, b));
			if (data != null) {
				result.info = parseInfo(data);
				// 2. Get list
				DBIterator iterator = rootDB.getIterator();
				try {
					if (!reverse) {
						// The first LIST record of this key carries its lowest sort value.
						iterator.seek(ByteUtils.concat(new byte[] { prefix, LIST }, new byte[] { (byte) b.length }, b));
					} else {
						// The seek target is the key bytes raised by increByteValue, which places
						// the cursor past this key's LIST records so prev() walks down from the
						// highest sort value.
						iterator.seek(ByteUtils.concat(new byte[] { prefix, LIST }, new byte[] { (byte) b.length }, ByteUtils.increByteValue(b, 1)));
					}
					while (reverse ? iterator.hasPrev() : iterator.hasNext()) {
						Map.Entry<byte[], byte[]> ent = reverse ? iterator.prev() : iterator.next();
						byte[] k = ent.getKey();
						// Leaving this prefix's LIST records, or reaching another key's list, ends
						// the scan.
						if (k[0] != prefix || k[1] != LIST) {
							break;
						}
						int keyLen = k[2] & 0xff;
						byte[] entKey = Arrays.copyOfRange(k, 3, keyLen + 3);
						if (!Arrays.equals(b, entKey)) {
							break;
						}
						//process
						if (from > 0) {
							from--;
						} else {
							// Example: with a 4-byte key, bytes 3-6 hold the key, bytes 7-14 the
							// sort value, and the value id follows.
							byte[] sortBytes = Arrays.copyOfRange(k, keyLen + 3, keyLen + 11);
							long sortVal = ByteUtils.byteArrayToLong(sortBytes);
							byte[] v = ent.getValue();
							V value = bytesToValue(v);
							SortedItem<V> item = new SortedItem<V>();
							item.value = value;
							item.sorted = sortVal;
							result.values.add(item);
							// The check runs after an add, so once the skip is done at least one
							// item is returned even when count is 0 or less.
							if (result.values.size() >= count) {
								break;
							}
						}
					}
				} finally {
					// Close errors are only printed, so an exception from the scan is not replaced
					// by one from close.
					try {
						iterator.close();
					} catch (IOException ex) {
						ex.printStackTrace();
					}
				}
			} else {
				result.info = new SortedInfo();
			}
			return result;
		} finally {
			lock.unlock();
		}
	}

	public SortedResult<K, V> get(K key) {
		return get(key, 0, Integer.MAX_VALUE);
	}

	public SortedResult<K, V> get_reverse(K key) {
		return get_reverse(key, 0, Integer.MAX_VALUE);
	}

	public SortedResult<K, V> get(K key, int from, int count) {
		return get(key, from, count, false);
	}

	public SortedResult<K, V> get_reverse(K key, int from, int count) {
		return get(key, from, count, true);
	}

	/**
	 * Unlike get, takes no lock; a missing INFO record yields a fresh SortedInfo.
	 */
	public SortedInfo getInfo(K key) {
		byte[] keyBytes = keyToBytes(key);
		byte[] data = rootDB.get(ByteUtils.concat(prefixBytes, INFO_BYTES, new byte[] { (byte) keyBytes.length }, keyBytes));
		if (data != null) {
			return parseInfo(data);
		}
		return new SortedInfo();
	}

	//********** Change function **********//
	private void basePut(K key, V value, long sortedValue, byte[] k) {
		// Every caller holds the key's lock; k is the key in byte form.
		byte[] kl = new byte[] { (byte) k.length };
		// 1. Add new to list
		byte[] v = valueToBytes(value);
		byte[] sorted = ByteUtils.longToByteArray(sortedValue);
		byte[] id = valueToId(value);
		// The sort value sits between the key and the id, so one key's LIST records are ordered by
		// sort value, then by id.
		byte[] keyBytes = ByteUtils.concat(prefixBytes, LIST_BYTES, kl, k, sorted, id);
		// 2. Get old sorted
		byte[] vBytes = getSortedValue(key, value);
		// 3. Change info
		byte[] infoBytes = ByteUtils.concat(prefixBytes, INFO_BYTES, kl, k);
		byte[] data = rootDB.get(infoBytes);
		SortedInfo info;
		if (data == null) {
			info = new SortedInfo();
			info.createTime = System.currentTimeMillis();
		} else {
			info = parseInfo(data);
		}
		info.lastUpdate = System.currentTimeMillis();
		// remove old if exist
		if (vBytes == null) {
			info.size++;
		} else {
			// The old LIST record is removed before the new one is written: with an unchanged sort
			// value both keys are equal, and removing afterwards would delete the new record.
			rootDB.remove(ByteUtils.concat(prefixBytes, LIST_BYTES, kl, k, vBytes, id));
		}
		// put to db
		rootDB.put(infoBytes, infoToBytes(info));
		rootDB.put(keyBytes, v);
		// The VALUE index now points at the new sort value, so later puts and removes find this
		// LIST record.
		rootDB.put(getKeyValueBytes(key, value), ByteUtils.longToByteArray(sortedValue));
	}

	public void put(K key, V value, long sortedValue) {
		byte[] k = keyToBytes(key);
		Lock lock = getLock(Arrays.hashCode(k));
		lock.lock();
		try {
			basePut(key, value, sortedValue, k);
		} finally {
			lock.unlock();
		}
	}

	/**
	 * A member not yet in the list counts as zero and gets increValue; an existing 10 with
	 * increValue 5 becomes 15. Returns the new sort value.
	 */
	public long increment(K key, V value, long increValue) {
		byte[] k = keyToBytes(key);
		Lock lock = getLock(Arrays.hashCode(k));
		lock.lock();
		try {
			byte[] sorted = getSortedValue(key, value);
			if (sorted != null) {
				long newSorted = ByteUtils.byteArrayToLong(sorted) + increValue;
				basePut(key, value, newSorted, k);
				return newSorted;
			} else {
				basePut(key, value, increValue, k);
				return increValue;
			}
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Adds increValue to each member's sort value under the key, clamps the result to minValue and
	 * maxValue, and rewrites the entry through basePut while the scan continues. Nothing happens
	 * when the key has no INFO record.
	 */
	public void incrementAll(K key, long increValue, long minValue, long maxValue) {
		byte[] b = keyToBytes(key);
		Lock lock = getLock(Arrays.hashCode(b));
		lock.lock();
		try {
			// 1. Get info
			byte[] data = rootDB.get(ByteUtils.concat(prefixBytes, INFO_BYTES, new byte[] { (byte) b.length }, b));
			if (data != null) {
				// 2. Get list
				DBIterator iterator = rootDB.getIterator();
				try {
					iterator.seek(ByteUtils.concat(new byte[] { prefix, LIST }, new byte[] { (byte) b.length }, b));
					while (iterator.hasNext()) {
						Map.Entry<byte[], byte[]> ent = iterator.next();
						byte[] k = ent.getKey();
						if (k[0] != prefix || k[1] != LIST) {
							break;
						}
						int keyLen = k[2] & 0xff;
						byte[] entKey = Arrays.copyOfRange(k, 3, keyLen + 3);
						if (!Arrays.equals(b, entKey)) {
							break;
						}
						//process
						byte[] sortBytes = Arrays.copyOfRange(k, keyLen + 3, keyLen + 11);
						long sortVal = ByteUtils.byteArrayToLong(sortBytes);
						byte[] v = ent.getValue();
						V value = bytesToValue(v);
						// Example: 90 plus 20 with maxValue 100 stores 100; 5 minus 10 with
						// minValue 0 stores 0.
						long newVal = sortVal + increValue;
						if (newVal > maxValue) {
							newVal = maxValue;
						} else if (newVal < minValue) {
							newVal = minValue;
						}
						basePut(key, value, newVal, b);
					}
				} finally {
					try {
						iterator.close();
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
	 * Scales each member's sort value by factor, clamping it the same way as incrementAll.
	 */
	public void multipleAll(K key, double factor, long minValue, long maxValue) {
		byte[] b = keyToBytes(key);
		Lock lock = getLock(Arrays.hashCode(b));
		lock.lock();
		try {
			// 1. Get info
			byte[] data = rootDB.get(ByteUtils.concat(prefixBytes, INFO_BYTES, new byte[] { (byte) b.length }, b));
			if (data != null) {
				// 2. Get list
				DBIterator iterator = rootDB.getIterator();
				try {
					iterator.seek(ByteUtils.concat(new byte[] { prefix, LIST }, new byte[] { (byte) b.length }, b));
					while (iterator.hasNext()) {
						Map.Entry<byte[], byte[]> ent = iterator.next();
						byte[] k = ent.getKey();
						if (k[0] != prefix || k[1] != LIST) {
							break;
						}
						int keyLen = k[2] & 0xff;
						byte[] entKey = Arrays.copyOfRange(k, 3, keyLen + 3);
						if (!Arrays.equals(b, entKey)) {
							break;
						}
						//process
						byte[] sortBytes = Arrays.copyOfRange(k, keyLen + 3, keyLen + 11);
						long sortVal = ByteUtils.byteArrayToLong(sortBytes);
						byte[] v = ent.getValue();
						V value = bytesToValue(v);
						// The cast truncates toward zero: 7 with factor 1.5 gives 10.5 and stores
						// 10.
						long newVal = (long) (sortVal * factor);
						if (newVal > maxValue) {
							newVal = maxValue;
						} else if (newVal < minValue) {
							newVal = minValue;
						}
						basePut(key, value, newVal, b);
					}
				} finally {
					try {
						iterator.close();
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
	 * Does nothing when the id has no sort value under the key, or when no LIST record exists at
	 * that sort value. Otherwise it lowers size, refreshes lastUpdate and deletes the LIST and
	 * VALUE records. Every caller holds the key's lock.
	 */
	private void baseRemove(K key, V value, byte[] kBytes) {
		byte[] kl = new byte[] { (byte) kBytes.length };
		// 1. Get sorted
		byte[] sorted = getSortedValue(key, value);
		byte[] id = valueToId(value);
		// 2. Remove from list
		if (sorted == null) {
			return;
		}
		byte[] keyBytes = ByteUtils.concat(prefixBytes, LIST_BYTES, kl, kBytes, sorted, id);
		byte[] vBytes = rootDB.get(keyBytes);
		if (vBytes != null) {
			// 3. Descrease info
			byte[] infoBytes = ByteUtils.concat(prefixBytes, INFO_BYTES, kl, kBytes);
			byte[] data = rootDB.get(infoBytes);
			SortedInfo info;
			// A missing INFO record is recreated with the current time before the decrement.
			if (data == null) {
				info = new SortedInfo();
				info.createTime = System.currentTimeMillis();
			} else {
				info = parseInfo(data);
			}
			info.lastUpdate = System.currentTimeMillis();
			info.size--;
			// put to db
			rootDB.put(infoBytes, infoToBytes(info));
			rootDB.remove(keyBytes);
			rootDB.remove(getKeyValueBytes(key, value));
		}
	}

	public void remove(K key, V value) {
		byte[] k = keyToBytes(key);
		Lock lock = getLock(Arrays.hashCode(k));
		lock.lock();
		try {
			baseRemove(key, value, k);
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Removes the lowest-ranked member, which is the first record at the start of the key's list
	 * if it still belongs to this prefix, type and key. The value is decoded from that record and
	 * removed by its id, so valueToId must give the decoded value the same id as the stored one.
	 */
	public void removeLowest(K key) {
		byte[] k = keyToBytes(key);
		Lock lock = getLock(Arrays.hashCode(k));
		lock.lock();
		try {
			// 1. Get list
			DBIterator iterator = rootDB.getIterator();
			try {
				iterator.seek(ByteUtils.concat(new byte[] { prefix, LIST }, new byte[] { (byte) k.length }, k));
				if (iterator.hasNext()) {
					Map.Entry<byte[], byte[]> ent = iterator.next();
					if (ent != null) {
						byte[] entKey = ent.getKey();
						// An early return still closes the iterator and releases the lock through
						// the finally blocks.
						if (entKey[0] != prefix) {
							return;
						}
						if (entKey[1] != LIST) {
							return;
						}
						int keyLen = entKey[2] & 0xff;
						byte[] entListKey = Arrays.copyOfRange(entKey, 3, keyLen + 3);
						if (Arrays.equals(k, entListKey)) {
							byte[] valueBytes = ent.getValue();
							V value = bytesToValue(valueBytes);
							baseRemove(key, value, k);
						}
					}
				}
			} finally {
				try {
					iterator.close();
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Removes the highest-ranked member: seeks past the key's list and takes the record before it,
	 * then checks it the same way as removeLowest.
	 */
	public void removeHighest(K key) {
		byte[] k = keyToBytes(key);
		Lock lock = getLock(Arrays.hashCode(k));
		lock.lock();
		try {
			// 1. Get list
			DBIterator iterator = rootDB.getIterator();
			try {
				iterator.seek(ByteUtils.concat(new byte[] { prefix, LIST }, new byte[] { (byte) k.length }, ByteUtils.increByteValue(k, 1)));
				if (iterator.hasPrev()) {
					Map.Entry<byte[], byte[]> ent = iterator.prev();
					if (ent != null) {
						byte[] entKey = ent.getKey();
						if (entKey[0] != prefix) {
							return;
						}
						if (entKey[1] != LIST) {
							return;
						}
						int keyLen = entKey[2] & 0xff;
						byte[] entListKey = Arrays.copyOfRange(entKey, 3, keyLen + 3);
						if (Arrays.equals(k, entListKey)) {
							byte[] valueBytes = ent.getValue();
							V value = bytesToValue(valueBytes);
							baseRemove(key, value, k);
						}
					}
				}
			} finally {
				try {
					iterator.close();
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
		} finally {
			lock.unlock();
		}
	}

	//********** Iterator function **********//
	public SortedIterator<K, V> getItertator() {
		// The returned iterator holds a LevelDB iterator; the caller must close it.
		return new SortedIterator<K, V>(this, rootDB.getIterator(), kConverter, prefix, nextBytes);
	}
}
