/*
 * Stores a Double as the long that holds its IEEE 754 bit pattern, which ByteUtils turns into
 * bytes and back.
 */
package vn.jalnovio.converter;

import org.jalnovio.common.ByteUtils;

import vn.jalnovio.LevelDB_Converter;

public class Converter_Double implements LevelDB_Converter<Double> {

	public static final Converter_Double INSTANCE = new Converter_Double();

	public Converter_Double() {

	}

	@Override
	public byte[] objectToBytes(Double obj) {
		// doubleToLongBits collapses every NaN into one canonical pattern, so NaN payloads are not
		// kept.
		long longBits = Double.doubleToLongBits(obj);
		return ByteUtils.longToByteArray(longBits);
	}

	@Override
	public Double bytesToObject(byte[] bytes) {
		long longBits = ByteUtils.byteArrayToLong(bytes);
		return Double.longBitsToDouble(longBits);
	}

}
