/*
 * Pushes metric maps with counts into LevelDB_Analytics, some of them with an extra key list, then
 * checks the totals returned for various filters. The database is opened and registered under the
 * folder path before the config names it. The expected totals are sums of the pushed counts, with
 * each push counted once per query.
 */
package vn.jalnovio.analytics;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.jalnovio.LevelDBFactory;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import vn.jalnovio.LevelDBConfig;

public class AnalyticsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Reads the arguments as pairs of metric id and value, so entry(1, 10, 2, 20) gives {1=10,
     * 2=20}.
     */
    private static Map<Integer, Long> entry(long... metricValues) {
        Map<Integer, Long> map = new HashMap<>();
        for (int i = 0; i < metricValues.length; i += 2) {
            map.put((int) metricValues[i], metricValues[i + 1]);
        }
        return map;
    }

    @Test
    public void totalsCountEachCombinationOnce() {
        String name = folder.getRoot().getPath();
        LevelDBFactory.open(name, null);
        LevelDB_Analytics analytics = new LevelDB_Analytics(new LevelDBConfig(name, (byte) 1), 4);
        analytics.pushAnalyticsEntry(entry(1, 10, 2, 20, 3, 30), 1);
        analytics.pushAnalyticsEntry(entry(1, 10, 2, 21), 2);
        analytics.pushAnalyticsEntry(entry(1, 10, 2, 21), 3);
        analytics.pushAnalyticsEntry(Arrays.asList(new AnalyticsKey(9, 1)), entry(1, 10), 7);

        AnalyticsResult byMetric = analytics.getAnalytics(entry(1, 10));
        // Only the three plain pushes match metric 1=10, so the total is 1 + 2 + 3 = 6. Their two
        // values of metric 2 (20 and 21) give two detail entries. The push made with key (9, 1) is
        // not included.
        assertEquals(6, byMetric.total);
        assertEquals(2, byMetric.detail.size());
        // Only the first push carries 3=30, so the total is its count of 1.
        assertEquals(1, analytics.getAnalytics(entry(3, 30, 1, 10)).total);
        assertEquals(0, analytics.getAnalytics(entry(1, 11)).total);
        // Key (2, 21) matches the second and third pushes: 2 + 3 = 5.
        assertEquals(5, analytics.getAnalytics(Arrays.asList(new AnalyticsKey(2, 21)), null).total);
        assertEquals(7, analytics.getAnalytics(Arrays.asList(new AnalyticsKey(9, 1)), Collections.<Integer, Long>emptyMap()).total);
        // With no key and no metric filter, all four pushes add up: 1 + 2 + 3 + 7 = 13.
        assertEquals(13, analytics.getAnalytics(null, null).total);
    }
}
