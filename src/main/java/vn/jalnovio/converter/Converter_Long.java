/*
 * Converts Long values to and from bytes by delegating to ByteUtils; the shared INSTANCE can be
 * reused.
 */
package vn.jalnovio.converter;

import org.jalnovio.common.ByteUtils;

import vn.jalnovio.LevelDB_Converter;

public class Converter_Long implements LevelDB_Converter<Long> {

	public static final Converter_Long INSTANCE = new Converter_Long();

	public Converter_Long() {
	}

	@Override
	public byte[] objectToBytes(Long obj) {
		// A null argument throws NullPointerException when unboxed.
		return ByteUtils.longToByteArray(obj);
	}

	@Override
	public Long bytesToObject(byte[] bytes) {
		return ByteUtils.byteArrayToLong(bytes);
	}

}
