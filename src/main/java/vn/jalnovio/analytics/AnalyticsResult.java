/*
 * Carries a grand total alongside a list of per-key result items.
 */
package vn.jalnovio.analytics;

import java.util.List;

public class AnalyticsResult {

	public long total;

	public List<AnalyticsResultItem> detail;

}
