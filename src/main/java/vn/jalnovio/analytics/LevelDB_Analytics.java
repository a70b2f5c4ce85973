/*
 * Keeps long counters under composite keys made of metric/value pairs and answers prefix queries
 * over them. pushAnalyticsEntry adds the value to the counter of every ordering of the input
 * pairs, each placed after an optional fixed key list. That way, any subset of pairs in any order
 * is the leading part of some stored key. getAnalytics serializes the query pairs and seeks to
 * them. It then walks the run of stored keys that begin with those bytes, dropping reorderings of
 * keys it has already collected before summing.
 */
package vn.jalnovio.analytics;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.iq80.leveldb.DBIterator;
import org.jalnovio.common.ByteUtils;

import vn.jalnovio.LevelDBConfig;
import vn.jalnovio.LevelDB_Converter;
import vn.jalnovio.counter.LevelDB_LongCounter;

public class LevelDB_Analytics extends LevelDB_LongCounter<List<AnalyticsKey>> {

	/**
	 * getAnalytics reads only keys whose second byte equals this marker, directly after the
	 * one-byte prefix.
	 */
	private static final byte[] DATA_BYTES = new byte[] { 0x01 };

	public LevelDB_Analytics(LevelDBConfig config, int locker) {

		// each key is serialized as 12 bytes: 4-byte metric followed by 8-byte value
		super(config, locker, new LevelDB_Converter<List<AnalyticsKey>>() {

			@Override
			public byte[] objectToBytes(List<AnalyticsKey> keys) {
				ByteBuffer buffer = ByteBuffer.allocate(keys.size() * 12);
				for (AnalyticsKey key : keys)
					buffer.put(key.toBytes());
				return buffer.array();
			}

			@Override
			public List<AnalyticsKey> bytesToObject(byte[] key) {
				List<AnalyticsKey> list = new ArrayList<AnalyticsKey>();
				// Integer division drops trailing bytes short of a full 12, so a 24-byte key
				// yields two entries and a 30-byte key also yields two.
				for (int i = 0; i < key.length / 12; i++) {
					list.add(new AnalyticsKey(Arrays.copyOfRange(key, i * 12, i * 12 + 12)));
				}
				return list;
			}

		});

	}

	private interface Apply {
		void run(int[] indexes);
	}

	// enumerates every permutation of the indexes 0..data.length-1
	private void permute(final int[] data, int index, Set<Integer> appear, Apply excute) {
		// Once every slot is filled, data holds one complete ordering; an empty array reaches this
		// at once and fires a single time.
		if (index >= data.length) {
			excute.run(data);
			return;
		}
		for (int i = 0; i < data.length; i++) {
			if (appear.contains(i))
				continue;
			// The single data array is reused and backtracked through appear, so the callback must
			// use it before returning.
			data[index] = i;
			appear.add(i);
			permute(data, index + 1, appear, excute);
			appear.remove(i);
		}
	}

	/**
	 * Pushes with no fixed leading key list.
	 */
	public void pushAnalyticsEntry(Map<Integer, Long> dataInput, long value) {
		pushAnalyticsEntry(null, dataInput, value);
	}

	public void pushAnalyticsEntry(final List<AnalyticsKey> key, Map<Integer, Long> dataInput, final long value) {

		Set<Map.Entry<Integer, Long>> entrySet = dataInput.entrySet();

		final List<Map.Entry<Integer, Long>> entryList = new ArrayList<Map.Entry<Integer, Long>>();

		for (Map.Entry<Integer, Long> entry : entrySet)
			entryList.add(entry);

		final int[] iList = new int[entryList.size()];

		// n pairs cause n! increments: three pairs raise six counters by value, and an empty map
		// still increments once with only key.
		permute(iList, 0, new HashSet<Integer>(), new Apply() {

			@Override
			public void run(int[] data) {
				List<AnalyticsKey> l = new ArrayList<AnalyticsKey>();

				if (key != null)
					l.addAll(key);

				for (int i = 0; i < data.length; i++) {
					Map.Entry<Integer, Long> ent = entryList.get(data[i]);
					AnalyticsKey k = new AnalyticsKey();
					k.metric = ent.getKey();
					k.value = ent.getValue();
					l.add(k);
				}

				increment(l, value);
			}

		});

	}

	public AnalyticsResult getAnalytics(List<AnalyticsKey> key, Map<Integer, Long> dataInput) {

		final AnalyticsResult result = new AnalyticsResult();
		result.detail = new ArrayList<AnalyticsResultItem>();

		final List<AnalyticsKey> entryList = new ArrayList<AnalyticsKey>();

		if (key != null)
			entryList.addAll(key);

		if (dataInput != null) {

			Set<Map.Entry<Integer, Long>> entrySet = dataInput.entrySet();

			for (Map.Entry<Integer, Long> entry : entrySet) {
				AnalyticsKey k = new AnalyticsKey();
				k.metric = entry.getKey();
				k.value = entry.getValue();
				entryList.add(k);
			}

		}

		final byte[] b = keyToBytes(entryList);

		// With a null key and null dataInput, b is empty and the scan covers every marked entry
		// under the prefix.
		byte[] all = ByteUtils.concat(prefixBytes, DATA_BYTES, b);

		DBIterator iterator = rootDB.getIterator();
		try {
			// LevelDB orders keys bytewise, so all keys starting with these bytes form one run
			// from the seek point, and the first key that fails a check ends the scan.
			iterator.seek(all);

			while (iterator.hasNext()) {
				Map.Entry<byte[], byte[]> ent = iterator.next();
				if (ent == null)
					break;

				byte[] entKey = ent.getKey();

				if (entKey[0] != prefix)
					break;

				if (entKey[1] != DATA_BYTES[0])
					break;

				if (entKey.length < all.length)
					break;

				// Offset 2 skips the prefix byte and the marker byte checked above, leaving only
				// serialized pairs to compare with b.
				byte[] findPrefix = Arrays.copyOfRange(entKey, 2, all.length);

				if (!Arrays.equals(b, findPrefix))
					break;

				AnalyticsResultItem item = new AnalyticsResultItem();
				// The decoded key holds the query pairs followed by any extra trailing pairs of
				// the stored key.
				item.key = bytesToKey(Arrays.copyOfRange(entKey, 2, entKey.length));
				item.value = bytesToValue(ent.getValue());

				boolean valid = true;

				// skip items whose key set is a permutation of an item already collected
				for (AnalyticsResultItem exist : result.detail) {
					if (exist.key.size() != item.key.size())
						continue;
					boolean eq = true;

					// The match ignores order: every pair of item must occur somewhere in exist,
					// whose size is already equal. After pushing {1:10, 2:20} with value 5, an
					// empty query finds [1:10,2:20] and then [2:20,1:10]. The second is skipped,
					// so total is 5 rather than 10.
					for (int i = 0, size = exist.key.size(); i < size; i++) {
						AnalyticsKey find = item.key.get(i);
						int fi = 0;
						for (; fi < size; fi++) {

							AnalyticsKey ext = exist.key.get(fi);

							if (find.metric == ext.metric && find.value == ext.value) {
								break;
							}

						}
						if (fi >= size) {
							eq = false;
							break;
						}
					}
					if (eq) {
						valid = false;
						break;
					}
				}

				if (valid) {
					result.detail.add(item);
					result.total += item.value;
				}

			}

		} finally {
			try {
				// Close failures are swallowed so they hide neither the result nor an exception
				// thrown by the scan.
				iterator.close();
			} catch (Exception e) {
			}
		}

		return result;

	}

	/**
	 * Queries with no fixed leading key list.
	 */
	public AnalyticsResult getAnalytics(Map<Integer, Long> dataInput) {
		return getAnalytics(null, dataInput);
	}

}
