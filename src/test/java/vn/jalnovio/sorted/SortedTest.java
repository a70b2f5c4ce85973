/*
 * Tests LevelDB_SortedList, which stores members with a numeric score per key and returns them in
 * score order. valueToId is supplied by an anonymous subclass as the value's UTF-8 bytes. The
 * first test runs put, increment, the bulk incrementAll and multipleAll with their bounds, then
 * the single and lowest/highest removals, tracing the scores through each step. The second test
 * walks keys with the iterator both ways.
 */
package vn.jalnovio.sorted;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.jalnovio.LevelDBFactory;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import vn.jalnovio.LevelDBConfig;
import vn.jalnovio.converter.Converter_UTF8String;

public class SortedTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private LevelDB_SortedList<String, String> sorted;

    @Before
    public void open() {
        String name = folder.getRoot().getPath();
        LevelDBFactory.open(name, null);
        sorted = new LevelDB_SortedList<String, String>(new LevelDBConfig(name, (byte) 1), 4,
                Converter_UTF8String.INSTANCE, Converter_UTF8String.INSTANCE) {
            @Override
            public byte[] valueToId(String value) {
                return Converter_UTF8String.INSTANCE.objectToBytes(value);
            }
        };
    }

    /**
     * Joins each member with its score, so "b" with 20 shows as "b20".
     */
    private List<String> items(SortedResult<String, String> result) {
        List<String> items = new ArrayList<>();
        for (SortedItem<String> item : result.values) {
            items.add(item.value + item.sorted);
        }
        return items;
    }

    @Test
    public void putIncrementScaleAndRemove() {
        sorted.put("K", "a", 10);
        sorted.put("K", "b", 20);
        sorted.put("K", "c", 300);
        // Putting "a" again replaces its score 10 with 40 rather than adding a member.
        sorted.put("K", "a", 40);
        sorted.put("L", "z", 1);
        assertEquals(Arrays.asList("b20", "a40", "c300"), items(sorted.get("K")));
        // increment returns the new score, 20 + 25 = 45; the absent "d" starts from 0 and gets 5.
        assertEquals(45, sorted.increment("K", "b", 25));
        assertEquals(5, sorted.increment("K", "d", 5));
        assertEquals(4, sorted.getInfo("K").size);

        // Each score gains 10, and results are held within 0 to 100: d 15, a 50, b 55, and c 310
        // becomes 100.
        sorted.incrementAll("K", 10, 0, 100);
        assertEquals(Arrays.asList("d15", "a50", "b55", "c100"), items(sorted.get("K")));
        // Each score is halved and held within 10 to 1000: d 7.5 becomes 10, a 25, c 50, and b
        // 27.5 is stored as 27.
        sorted.multipleAll("K", 0.5, 10, 1000);
        assertEquals(Arrays.asList("c50", "b27"), items(sorted.get_reverse("K", 0, 2)));
        assertEquals(Arrays.asList("d10", "a25"), items(sorted.get("K", 0, 2)));
        assertEquals(4, sorted.getInfo("K").size);

        sorted.remove("K", "a");
        // The lowest score is d10 and the highest is c50, so after these two removes only b27 is
        // left.
        sorted.removeLowest("K");
        sorted.removeHighest("K");
        assertEquals(Arrays.asList("b27"), items(sorted.get("K")));
        assertEquals(1, sorted.getInfo("K").size);
        assertEquals(Arrays.asList("z1"), items(sorted.get_reverse("L")));
    }

    @Test
    public void iteratorGoesForwardAndBack() {
        sorted.put("K", "a", 1);
        sorted.put("L", "b", 2);
        List<String> seen = new ArrayList<>();
        SortedIterator<String, String> it = sorted.getItertator();
        it.seekToFirst();
        for (Map.Entry<String, SortedResult<String, String>> e; (e = it.next()) != null; ) {
            seen.add(e.getKey() + items(e.getValue()));
        }
        it.seekToLast();
        for (Map.Entry<String, SortedResult<String, String>> e; (e = it.prev()) != null; ) {
            seen.add(e.getKey());
        }
        it.close();
        // next walks keys in order with each key's members, and after seekToLast, prev begins at
        // "L" itself.
        assertEquals(Arrays.asList("K[a1]", "L[b2]", "L", "K"), seen);
    }
}
