/*
 * Encodes a Boolean as a single byte, 0x01 for true and 0x00 for false, and offers a lazily
 * created shared instance through getInstance.
 */
package vn.jalnovio.converter;

import vn.jalnovio.LevelDB_Converter;

public class Converter_Boolean implements LevelDB_Converter<Boolean> {

	private static class Converter_BooleanHolder {
		private static final Converter_Boolean INSTANCE = new Converter_Boolean();
	}

	public Converter_Boolean() {
	}

	public static Converter_Boolean getInstance() {
		return Converter_BooleanHolder.INSTANCE;
	}

	@Override
	public byte[] objectToBytes(Boolean obj) {
		if (obj)
			return new byte[] { (byte) 0x01 };
		return new byte[] { (byte) 0x00 };
	}

	@Override
	public Boolean bytesToObject(byte[] bytes) {
		// Any first byte other than 0x01 decodes as false.
		return bytes[0] == 0x01;
	}

}
