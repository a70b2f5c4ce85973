/*
 * Pairs a metric number with a long value and packs the pair into bytes, the int's bytes first,
 * then the long's.
 */
package vn.jalnovio.analytics;

import java.util.Arrays;

import org.jalnovio.common.ByteUtils;

public class AnalyticsKey {

	public AnalyticsKey() {
	}

	public AnalyticsKey(int m, long v) {
		metric = m;
		value = v;
	}

	public AnalyticsKey(byte[] bytes) {
		metric = ByteUtils.byteArrayToInt(bytes);
		// This assumes a 4-byte int prefix; copyOfRange zero-pads an array shorter than 12 bytes.
		value = ByteUtils.byteArrayToLong(Arrays.copyOfRange(bytes, 4, 12));
	}

	public int metric;

	public long value;

	public byte[] toBytes() {
		return ByteUtils.concat(ByteUtils.intToByteArray(metric), ByteUtils.longToByteArray(value));
	}

}
