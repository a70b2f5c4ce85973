/*
 * Walks the INFO records of one list prefix in key byte order, in either direction. Each record
 * becomes the key plus its full sorted list, read through LevelDB_SortedList.get. A null from next
 * or prev means the cursor ran out or left this prefix's INFO records. Call close when done to
 * release the LevelDB iterator.
 */
package vn.jalnovio.sorted;

import java.io.Closeable;
import java.util.AbstractMap;
import java.util.Arrays;
import java.util.Map;

import org.iq80.leveldb.DBIterator;
import org.jalnovio.common.ByteUtils;

import vn.jalnovio.LevelDB_Converter;

public class SortedIterator<K, V> implements Closeable {
	/* iterator stuff */
	DBIterator iterator;
	LevelDB_SortedList<K, V> db;
	//other
	LevelDB_Converter<K> kConverter;
	byte prefix;
	byte[] nextBytes;
	byte[] prefixBytes;

	public SortedIterator(LevelDB_SortedList<K, V> db, DBIterator it, LevelDB_Converter<K> kConverter, byte prefix, byte[] nextBytes) {
		this.db = db;
		this.iterator = it;
		this.kConverter = kConverter;
		this.prefix = prefix;
		this.nextBytes = nextBytes;
		this.prefixBytes = new byte[] { prefix };
	}

	/**
	 * Returns null for any record that is not an INFO record of this prefix, which ends the walk.
	 * Afterwards the cursor is re-seeked: a further next starts past this INFO key, and a further
	 * prev starts before it.
	 */
	private Map.Entry<K, SortedResult<K, V>> convertEntry(Map.Entry<byte[], byte[]> entry, boolean prev) {
		if (entry == null) {
			return null;
		}
		byte[] key = entry.getKey();
		// 1. check prefix
		if (prefix != key[0]) {
			return null;
		}
		// 2. check type
		if (key[1] != LevelDB_SortedList.INFO) {
			return null;
		}
		// 3. remove edge
		byte keyLen = key[2];
		// The length is masked with 0xff so that lengths of 128 to 255 bytes slice correctly.
		key = Arrays.copyOfRange(key, 3, (keyLen & 0xff) + 3);
		//4. convert
		K keyObj = kConverter.bytesToObject(key);
		SortedResult<K, V> result = db.get(keyObj);
		Map.Entry<K, SortedResult<K, V>> rs = new AbstractMap.SimpleEntry<K, SortedResult<K, V>>(keyObj, result);
		if (prev) {

			iterator.seek(ByteUtils.concat(prefixBytes, new byte[] { LevelDB_SortedList.INFO, keyLen }, key));
		} else {

			iterator.seek(ByteUtils.increByteValue(ByteUtils.concat(prefixBytes, new byte[] { LevelDB_SortedList.INFO, keyLen }, key), 1));
		}
		return rs;
	}

	public void seekToFirst() {
		iterator.seek(new byte[] { prefix, LevelDB_SortedList.INFO });
	}

	public void seekToLast() {
		// SORTED is one above INFO, so the cursor lands just past this prefix's INFO records and
		// prev returns the last one; when nothing precedes that point, the end of the whole
		// database is used.
		iterator.seek(new byte[] { prefix, LevelDB_SortedList.SORTED });
		if (!iterator.hasPrev()) {
			iterator.seekToLast();
		}
	}

	public void seek(K key) {
		if (iterator != null) {
			byte[] b = kConverter.objectToBytes(key);
			// Lands on the key's INFO record, or on the next one in byte order when the key has
			// none.
			iterator.seek(ByteUtils.concat(prefixBytes, new byte[] { LevelDB_SortedList.INFO, (byte) b.length }, b));
		}
	}

	private boolean hasNext() {
		return iterator != null && iterator.hasNext();
	}

	private boolean hasPrev() {
		return iterator != null && iterator.hasPrev();
	}

	public Map.Entry<K, SortedResult<K, V>> next() {
		if (!hasNext()) {
			return null;
		}
		return convertEntry(iterator.next(), false);
	}

	public Map.Entry<K, SortedResult<K, V>> prev() {
		if (!hasPrev()) {
			return null;
		}
		return convertEntry(iterator.prev(), true);
	}

	@Override
	public void close() {
		// Failures while closing are ignored.
		try {
			iterator.close();
		} catch (Exception ex) {
		}
	}
}
