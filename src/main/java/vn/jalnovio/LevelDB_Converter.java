/*
 * Two-way translation between a typed object and its stored byte form.
 */
package vn.jalnovio;

public interface LevelDB_Converter<V> {

    byte[] objectToBytes(V object);

    V bytesToObject(byte[] bytes);
}
