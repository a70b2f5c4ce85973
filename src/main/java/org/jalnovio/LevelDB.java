/*
 * Wraps a LevelDB handle. Each instance opens or adopts a store and counts puts, gets and deletes
 * in a LevelDBStats. It also registers a JVM shutdown hook that runs the added callbacks and then
 * closes the store. Besides direct key access and raw iteration, it can dump every entry to a
 * length-prefixed binary file and read such a file back, writing each entry into the store.
 */
package org.jalnovio;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.fusesource.leveldbjni.JniDBFactory;
import org.iq80.leveldb.DB;
import org.iq80.leveldb.DBIterator;
import org.iq80.leveldb.Options;

public class LevelDB {

    private String name;
    private Logger logger;
    private DB db;
    private ShutdownThread basicShutdownHook;
    /**
     * Callbacks that the shutdown hook runs in insertion order before the store is closed; null
     * callbacks are never added.
     */
    private List<Runnable> shutDowns;
    private LevelDBStats stats;
    /**
     * Set in init; close prints the milliseconds elapsed since then.
     */
    private long startTime;

    /**
     * Creates the directory named by name, with any missing parents, then opens the store there
     * with the given factory and options; open failures propagate as IOException.
     */
    public LevelDB(JniDBFactory factory, String name, Options options) throws IOException {
        File dir = new File(name);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        DB dbOpen = factory.open(new File(name), options);
        init(dbOpen, name);
    }

    public LevelDB(DB db, String name) {
        init(db, name);
    }

    /**
     * Shared by both constructors, so each LevelDB instance registers its own shutdown hook.
     */
    private void init(DB db, String name) {
        logger = Logger.getLogger(LevelDB.class + "[" + name + "]");
        this.db = db;
        this.name = name;
        this.basicShutdownHook = new ShutdownThread();
        Runtime.getRuntime().addShutdownHook(basicShutdownHook);
        stats = new LevelDBStats();
        shutDowns = new ArrayList<>();
        startTime = System.currentTimeMillis();
        // Writes a fixed four-byte key with a one-byte value on every initialisation, so every
        // opened store holds that entry and backups include it.
        db.put(new byte[]{(byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff}, new byte[]{(byte) 0x00});
    }

    public void addShutDown(Runnable runnable) {
        if (runnable != null) {
            shutDowns.add(runnable);
        }
    }

    /**
     * The put counter rises only after the write returns, while remove and get count before
     * calling the store, so their failed calls are still counted.
     */
    public void put(byte[] key, byte[] value) {
        db.put(key, value);
        stats.increPut();
    }

    public byte[] get(byte[] key) {
        // Any exception from the read yields null, the same result as an absent key.
        try {
            stats.increGet();
            return db.get(key);
        } catch (Exception e) {
            return null;
        }
    }

    public void remove(byte[] key) {
        stats.increDelete();
        db.delete(key);
    }

    public DBIterator getIterator() {
        return db.iterator();
    }

    public void close() {
        System.out.println("[LevelDB] " + name + " is closing. " + (System.currentTimeMillis() - startTime) + " ms.");
        try {
            db.close();
            System.out.println("[LevelDB] " + name + " is closed. ");
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Runs the callbacks before close, so they see the store still open; an exception thrown by a
     * callback is not caught here and stops the remaining callbacks and the close.
     */
    class ShutdownThread extends Thread {

        public ShutdownThread() {
        }

        @Override
        public void run() {
            if (!shutDowns.isEmpty()) {
                for (Runnable r : shutDowns) {
                    r.run();
                }
            }
            try {
                LevelDB.this.close();
            } catch (Exception ex) {
                logger.error(ex.getMessage());
            }
        }
    }

    public String getName() {
        return name;
    }

    public LevelDBStats getStats() {
        return stats;
    }

    /**
     * Replaces any existing file, then writes entries in iterator order. A key of 1 to 255 bytes
     * with a value under 65536 bytes uses the short form: one key-length byte, the key, two
     * value-length bytes high then low, and the value. For a 3-byte key and a 300-byte value that
     * gives 3, key, 1, 44, value. Errors are printed and end the dump, which can leave a partial
     * file.
     */
    public void backupToFile(String fileName) {
        File file = new File(fileName);
        if (file.exists()) {
            file.delete();
        }
        try {
            file.createNewFile();
        } catch (IOException ex) {
            ex.printStackTrace();
            return;
        }
        DataOutputStream output = null;
        DBIterator iterator = this.db.iterator();
        try {
            output = new DataOutputStream(new FileOutputStream(file));
            iterator.seekToFirst();
            while (iterator.hasNext()) {
                Map.Entry<byte[], byte[]> next = iterator.next();
                byte[] key = next.getKey();
                byte[] value = next.getValue();

                if (key.length > 0 && key.length < 256 && value.length < 65536) {
                    output.write(key.length);
                    output.write(key);
                    output.write(value.length / 256);
                    output.write(value.length % 256);
                } else {
                    // a zero key length marks an entry whose key and value lengths follow as 4 bytes each
                    output.write(0);
                    output.writeInt(key.length);
                    output.write(key);
                    output.writeInt(value.length);
                }
                output.write(value);
            }
        } catch (FileNotFoundException ex) {
            ex.printStackTrace();
        } catch (IOException ex) {
            ex.printStackTrace();
        } finally {
            try {
                iterator.close();
                if (output != null) output.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Reads until end of file. A first byte of 0 selects int lengths; otherwise that byte is the
     * key length, and the value length is an unsigned short matching the two bytes written by
     * backupToFile (1 and 44 give 300). A missing file does nothing. A truncated record ends the
     * loop with an exception, after earlier entries were already put. Writes go straight to the
     * handle, so stats are not updated.
     */
    public void restoreFromFile(String fileName) {
        File file = new File(fileName);
        if (!file.exists()) {
            return;
        }
        DataInputStream input = null;
        try {
            input = new DataInputStream(new FileInputStream(file));
            int keyLen;
            while ((keyLen = input.read()) >= 0) {
                byte[] buffer = new byte[keyLen == 0 ? input.readInt() : keyLen];
                input.readFully(buffer);
                byte[] key = buffer;
                buffer = new byte[keyLen == 0 ? input.readInt() : input.readUnsignedShort()];
                input.readFully(buffer);
                this.db.put(key, buffer);
            }
        } catch (FileNotFoundException ex) {
            ex.printStackTrace();
        } catch (IOException ex) {
            ex.printStackTrace();
        } finally {
            try {
                if (input != null) input.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }
}
