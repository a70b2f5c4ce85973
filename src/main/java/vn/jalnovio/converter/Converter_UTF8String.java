/*
 * Converts strings to and from UTF-8 bytes, with a shared INSTANCE for reuse.
 */
package vn.jalnovio.converter;

import java.io.UnsupportedEncodingException;

import vn.jalnovio.LevelDB_Converter;

public class Converter_UTF8String implements LevelDB_Converter<String> {

	public static final Converter_UTF8String INSTANCE = new Converter_UTF8String();

	public Converter_UTF8String() {
	}

	@Override
	public byte[] objectToBytes(String obj) {
		try {
			// Every Java platform must support UTF-8, so the catch branches do not run in
			// practice; a null string throws NullPointerException.
			return obj.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			return null;
		}
	}

	@Override
	public String bytesToObject(byte[] bytes) {
		try {
			return new String(bytes, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return null;
		}
	}

}
