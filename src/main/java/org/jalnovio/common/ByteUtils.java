package org.jalnovio.common;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Byte helpers for building LevelDB keys and values. Numbers are big-endian,
 * so that they sort in LevelDB's byte order.
 */
public class ByteUtils {

    public static byte[] concat(byte[]... arrays) {
        int length = 0;
        for (byte[] a : arrays) {
            length += a.length;
        }
        byte[] result = new byte[length];
        int pos = 0;
        for (byte[] a : arrays) {
            System.arraycopy(a, 0, result, pos, a.length);
            pos += a.length;
        }
        return result;
    }

    public static byte[] intToByteArray(int value) {
        return ByteBuffer.allocate(4).putInt(value).array();
    }

    // reads the leading 4 bytes
    public static int byteArrayToInt(byte[] bytes) {
        return ByteBuffer.wrap(bytes, 0, 4).getInt();
    }

    public static byte[] longToByteArray(long value) {
        return ByteBuffer.allocate(8).putLong(value).array();
    }

    // reads the leading 8 bytes
    public static long byteArrayToLong(byte[] bytes) {
        return ByteBuffer.wrap(bytes, 0, 8).getLong();
    }

    // a copy of bytes, read as one unsigned big-endian number, plus value
    public static byte[] increByteValue(byte[] bytes, int value) {
        byte[] result = Arrays.copyOf(bytes, bytes.length);
        int carry = value;
        for (int i = result.length - 1; i >= 0 && carry != 0; i--) {
            int sum = (result[i] & 0xff) + carry;
            result[i] = (byte) sum;
            carry = sum >> 8;
        }
        return result;
    }
}
