/*
 * Bundles a key, its SortedInfo and a list of SortedItem entries as plain fields.
 */
package vn.jalnovio.sorted;

import java.util.List;

public class SortedResult<K, V> {
	public K key;
	public SortedInfo info;
	public List<SortedItem<V>> values;
}
