/*
 * Holds a list's creation time, last-update time and size; it can be copied field by field and
 * prints as JSON through Gson.
 */
package vn.jalnovio.list;

import com.google.gson.Gson;

public class ListInfo {
    public long createTime;
    public long lastUpdate;
    public int size;

    public ListInfo() {
    }

    public ListInfo(ListInfo info) {
        this.createTime = info.createTime;
        this.lastUpdate = info.lastUpdate;
        this.size = info.size;
    }

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
