/*
 * Keeps one process-wide registry of open LevelDB instances keyed by database name, backed by a
 * single JniDBFactory that the holder class creates lazily. Opening returns the cached instance
 * when the name is known; otherwise it opens a new one, using default Options when none are given,
 * and caches it. The retrying variant repairs the store after each failed attempt. Lookups, cache
 * removal and both open methods share the class lock.
 */
package org.jalnovio;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.fusesource.leveldbjni.JniDBFactory;
import org.iq80.leveldb.Options;

public class LevelDBFactory {

    private static Logger logger = Logger.getLogger(LevelDBFactory.class);
    JniDBFactory factory;
    /**
     * Keyed by the exact dbName string passed in; entries are added only after a successful open.
     */
    Map<String, LevelDB> dbMap;

    private LevelDBFactory() {
        factory = new JniDBFactory();
        dbMap = new HashMap<String, LevelDB>();
    }

    /**
     * Discards the returned instance; on success it stays cached and can be fetched through getDB.
     */
    public static void openUntilSuccess(String database_folder) {
        openUntilSuccess(database_folder, null);
    }

    /**
     * The factory is built on the first getInstance call, and class initialisation makes that
     * creation happen once.
     */
    private static class LevelDBFactoryHolder {

        private static final LevelDBFactory INSTANCE = new LevelDBFactory();
    }

    private static LevelDBFactory getInstance() {
        return LevelDBFactoryHolder.INSTANCE;
    }

    /**
     * Returns the cached instance for a known name. Otherwise a failed open is logged and null is
     * returned, with nothing cached.
     */
    public static synchronized LevelDB open(String dbName, Options option) {
        try {
            if (!getInstance().dbMap.containsKey(dbName)) {
                if (option == null) {
                    option = new Options();
                }
                LevelDB openSuccess = new LevelDB(getInstance().factory, dbName, option);
                getInstance().dbMap.put(dbName, openSuccess);
                return openSuccess;
            } else {
                return getInstance().dbMap.get(dbName);
            }
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
        }
        return null;
    }

    /**
     * Returns 0 when the native repair finishes and -1 after logging any exception; it takes no
     * class lock and does not touch the cache.
     */
    public static int repair(String dbName, Options option) {
        if (option == null) {
            option = new Options();
        }
        try {
            getInstance().factory.repair(new File(dbName), option);
            return 0;
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
        }
        return -1;
    }

    /**
     * Tries at most 10 opens and runs repair after each failure before the next try, so a store
     * that keeps failing yields null after ten attempts and ten repairs.
     */
    public static synchronized LevelDB openUntilSuccess(String dbName, Options option) {
        if (!getInstance().dbMap.containsKey(dbName)) {
            int error = -1;
            int retry = 10;
            while (error != 0 && retry > 0) {
                try {
                    if (option == null) {
                        option = new Options();
                    }
                    LevelDB openSuccess = new LevelDB(getInstance().factory, dbName, option);
                    getInstance().dbMap.put(dbName, openSuccess);
                    error = 0;
                    return openSuccess;
                } catch (Exception ex) {
                    logger.error(ex.getMessage(), ex);
                    logger.error("[LevelDB] Start repairing ...");
                    int repairCode = repair(dbName, option);
                    logger.error("[LevelDB] End repairing ... " + repairCode);
                    error = -1;
                }
                retry--;
            }

            return null;
        } else {
            return getInstance().dbMap.get(dbName);
        }
    }

    public static synchronized LevelDB getDB(String dbName) {
        if (getInstance().dbMap.containsKey(dbName)) {
            return getInstance().dbMap.get(dbName);
        }
        return null;
    }

    /**
     * Only drops the map entry and does not close the LevelDB; a later open of the same name
     * creates a new instance.
     */
    public static synchronized void removeCache(String dbName) {
        if (getInstance().dbMap.containsKey(dbName)) {
            getInstance().dbMap.remove(dbName);
        }
    }
}
