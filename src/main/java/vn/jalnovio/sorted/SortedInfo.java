/*
 * Plain holder of two long time fields and an int size, with no logic.
 */
package vn.jalnovio.sorted;

public class SortedInfo {
	public long createTime;
	public long lastUpdate;
	public int size;
}
