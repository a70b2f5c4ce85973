/*
 * Bundles a key, its SetInfo, a list of values and a reverse flag.
 */
package vn.jalnovio.set;

import java.util.List;

public class SetResult<K, V> {
  public K key;
  public SetInfo info;
  public List<V> values;
  public boolean reverse;
}
