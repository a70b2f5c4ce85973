/*
 * Serializes any object to JSON with a shared Gson instance and encodes the text in a charset the
 * caller chooses; decoding reverses both steps to rebuild an instance of the given class.
 */
package vn.jalnovio.converter;

import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;

import vn.jalnovio.LevelDB_Converter;

public class Converter_JSON<V> implements LevelDB_Converter<V> {

	private static final Gson gson = new Gson();

	private Class<V> type;

	private String charset;

	public Converter_JSON(String charset, Class<V> classInput) {
		this.charset = charset;
		type = classInput;
	}

	@Override
	public byte[] objectToBytes(V obj) {
		try {
			return gson.toJson(obj).getBytes(charset);
		} catch (UnsupportedEncodingException e) {
			return null;
		}
	}

	@Override
	public V bytesToObject(byte[] bytes) {
		try {
			return gson.fromJson(new String(bytes, charset), type);
		} catch (UnsupportedEncodingException e) {
			return null;
		}
	}

}
