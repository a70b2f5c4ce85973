/*
 * Bundles a key with its list info, its values and a reverse flag.
 */
package vn.jalnovio.list;

import java.util.List;

public class ListResult<K, V> {
    public K key;
    public ListInfo info;
    public List<V> values;
    public boolean reverse;
}
