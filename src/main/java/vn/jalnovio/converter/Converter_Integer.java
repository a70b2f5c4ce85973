/*
 * Converts Integer values to and from bytes by delegating to ByteUtils, with a shared INSTANCE for
 * reuse.
 */
package vn.jalnovio.converter;

import org.jalnovio.common.ByteUtils;

import vn.jalnovio.LevelDB_Converter;

public class Converter_Integer implements LevelDB_Converter<Integer> {

	public static final Converter_Integer INSTANCE = new Converter_Integer();

	public Converter_Integer() {
	}

	@Override
	public byte[] objectToBytes(Integer obj) {
		// Unboxing means a null argument throws NullPointerException.
		return ByteUtils.intToByteArray(obj);
	}

	@Override
	public Integer bytesToObject(byte[] bytes) {
		return ByteUtils.byteArrayToInt(bytes);
	}

}
