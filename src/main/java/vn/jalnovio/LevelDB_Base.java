/*
 * Shared base for typed views over a LevelDB store: it holds the root database, the config, the
 * prefix bytes and the key and value converters, and sends all object-to-byte translation through
 * those converters. Each helper prints a warning and returns null when its converter is null, so
 * callers must handle a null result.
 */
package vn.jalnovio;

import org.jalnovio.LevelDB;

public abstract class LevelDB_Base<K, V> {
    protected LevelDB rootDB;
    protected LevelDBConfig config;
    protected byte prefix;
    protected byte[] prefixBytes;
    protected byte next;
    protected byte[] nextBytes;
    protected LevelDB_Converter<K> kConverter;
    protected LevelDB_Converter<V> vConverter;

    /**
     * Only the converters are set here; rootDB, config and the prefix and next fields are left for
     * subclasses to assign.
     */
    public LevelDB_Base(LevelDB_Converter<K> kConverter, LevelDB_Converter<V> vConverter) {
        this.kConverter = kConverter;
        this.vConverter = vConverter;
    }

    protected final byte[] keyToBytes(K key) {
        if (kConverter != null) {
            return kConverter.objectToBytes(key);
        }
        System.out.println("[LevelDB_Map] Warning: No implement key converter.");
        return null;
    }

    protected final K bytesToKey(byte[] key) {
        if (kConverter != null) {
            return kConverter.bytesToObject(key);
        }
        System.out.println("[LevelDB_Map] Warning: No implement key converter.");
        return null;
    }

    protected final V bytesToValue(byte[] v) {
        if (vConverter != null) {
            return vConverter.bytesToObject(v);
        }
        System.out.println("[LevelDB_Map] Warning: No implement value converter.");
        return null;
    }

    protected final byte[] valueToBytes(V v) {
        if (vConverter != null) {
            return vConverter.objectToBytes(v);
        }
        System.out.println("[LevelDB_Map] Warning: No implement value converter.");
        return null;
    }
}
