/*
 * Serializes objects to UTF-8 JSON with a shared Gson instance and parses them back into the class
 * passed to the constructor.
 */
package vn.jalnovio.converter;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.UnsupportedEncodingException;

import vn.jalnovio.LevelDB_Converter;

public class Converter_UTF8JSON<V> implements LevelDB_Converter<V> {

	private static final Gson gson = new Gson();

	private Class<V> classInput;

	public Converter_UTF8JSON(Class<V> classInput) {
		this.classInput = classInput;
	}

	@Override
	public byte[] objectToBytes(V obj) {
		try {
			return gson.toJson(obj).getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			return null;
		}
	}

	@Override
	public V bytesToObject(byte[] bytes) {
		try {
			return gson.fromJson(new String(bytes, "UTF-8"), classInput);
		} catch (JsonSyntaxException e) {
			try {
				System.out.println("Error parse " + new String(bytes, "UTF-8"));
			} catch (Exception e2) {
			}
		} catch (UnsupportedEncodingException e) {
			System.out.println(e.getMessage());
		}
		// This line is reached only after a caught parse or encoding error.
		return null;
	}

}
