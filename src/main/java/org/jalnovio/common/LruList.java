/*
 * Bounded list with the newest item first: add inserts at the head and drops the tail once size
 * exceeds the cap.
 */
package org.jalnovio.common;

import java.util.LinkedList;

public class LruList<V> extends LinkedList<V> {

    private final int maxEntries;

    public LruList(int maxEntries) {
        this.maxEntries = maxEntries;
    }

    @Override
    public boolean add(V v) {
        add(0, v);
        if(size() > maxEntries){
            removeLast();
        }
        return true;
    }
}
