/*
 * Map metadata (size, lastUpdate, maxId) that toString renders as JSON with Gson.
 */
package vn.jalnovio.map;

import com.google.gson.Gson;

public class MapInfo {

    public long size;
    public long lastUpdate;
    public long maxId;

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
