/*
 * Mutable holder of two long time fields and an int size, copied field by field and printed as
 * JSON.
 */
package vn.jalnovio.set;

import com.google.gson.Gson;

public class SetInfo {
  public long createTime;
  public long lastUpdate;
  public int size;
  public SetInfo() {
  }
  public SetInfo(SetInfo info) {
    this.createTime = info.createTime;
    this.lastUpdate = info.lastUpdate;
    this.size = info.size;
  }

  @Override
  public String toString() {
    // Gson serializes every non-transient field of this object.
    return new Gson().toJson(this);
  }


}
