/*
 * One result entry, pairing a list of analytics keys with a long value.
 */
package vn.jalnovio.analytics;

import java.util.List;

public class AnalyticsResultItem {

	public List<AnalyticsKey> key;

	public long value;

}
