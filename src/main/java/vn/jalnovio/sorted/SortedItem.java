/*
 * Pairs a generic value with a long sort field, both public and mutable.
 */
package vn.jalnovio.sorted;

public class SortedItem<V> {
	public V value;
	public long sorted;
}
