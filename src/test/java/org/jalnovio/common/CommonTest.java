/*
 * Checks three small helpers. LruMap evicts the least recently used entry and hands it to a
 * callback, and it also evicts after updateMax lowers the limit. LruList keeps the newest element
 * first within its cap, and NumberUtils returns the default only for null.
 */
package org.jalnovio.common;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class CommonTest {

    @Test
    public void lruMapLruListAndNumberUtils() {
        final List<String> evicted = new ArrayList<>();
        LruMap<String, Integer> map = new LruMap<>(2, new Func<Map.Entry<String, Integer>>() {
            @Override
            public void excute(Map.Entry<String, Integer> entry) {
                evicted.add(entry.getKey());
            }
        });
        map.put("a", 1);
        map.put("b", 2);
        // Reading "a" makes it the most recent, so the put of "c" evicts "b" rather than "a".
        map.get("a");
        map.put("c", 3);
        assertEquals(Arrays.asList("b"), evicted);
        // Key order runs from least to most recently used: "a" was read before "c" was added.
        assertEquals(Arrays.asList("a", "c"), new ArrayList<>(map.keySet()));
        map.updateMax(1);
        // With the limit lowered to 1, this put evicts "a", the least recent key; the callback
        // list becomes [b, a].
        map.put("d", 4);
        assertEquals(Arrays.asList("b", "a"), evicted);

        LruList<Integer> list = new LruList<>(2);
        list.add(1);
        list.add(2);
        list.add(3);
        // Each add goes to the front, and the third add drops 1 because the cap is 2.
        assertEquals(Arrays.asList(3, 2), list);

        assertEquals(7L, NumberUtils.getLong(null, 7L));
        assertEquals(3L, NumberUtils.getLong(3L, 7L));
        assertEquals(7, NumberUtils.getInt(null, 7));
        assertEquals(3, NumberUtils.getInt(3, 7));
    }
}
