/*
 * Turns strings into bytes and back using the charset name given at construction.
 */
package vn.jalnovio.converter;

import java.io.UnsupportedEncodingException;

import vn.jalnovio.LevelDB_Converter;

public class Converter_String implements LevelDB_Converter<String> {

	private String charset;

	public Converter_String(String charset) {
		this.charset = charset;
	}

	@Override
	public byte[] objectToBytes(String obj) {
		try {
			return obj.getBytes(charset);
		} catch (UnsupportedEncodingException e) {
			return null;
		}
	}

	@Override
	public String bytesToObject(byte[] bytes) {
		try {
			return new String(bytes, charset);
		} catch (UnsupportedEncodingException e) {
			return null;
		}
	}

}
