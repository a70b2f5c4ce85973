package vn.jalnovio;

/**
 * Configure for LevelDB
 */
public class LevelDBConfig {
    /**
     * Name of LevelDB
     */
    public String dbName;
    /**
     * Index of the database
     */
    public byte dbIndex;
    /**
     * Number of elements cached
     */
    public int cacheObject;
    /**
     * Dump data periodically
     */
    public boolean periodDump;
    public int bufferSize;
    /**
     * Period time of dump data
     */
    public int periodTime;

    public LevelDBConfig(String name, byte index) {
        this(name, index, 0, false, 0, 0);
    }

    public LevelDBConfig(String name, byte index, int cache) {
        this(name, index, cache, false, 0, 0);
    }

    public LevelDBConfig(String name, byte index, int cache, boolean dump,
            int buffer, int time) {
        this.dbName = name;
        this.dbIndex = index;
        this.cacheObject = cache;
        this.periodDump = dump;
        this.bufferSize = buffer;
        this.periodTime = time;
    }
}
