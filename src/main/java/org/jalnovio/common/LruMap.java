/*
 * Access-ordered map that evicts its least recently used entry once size exceeds a cap, first
 * passing that entry to an optional callback.
 */
package org.jalnovio.common;

import java.util.LinkedHashMap;
import java.util.Map;

public class LruMap<K,V> extends LinkedHashMap<K,V>{
    private int maxEntries;
    private Func<Map.Entry<K, V>> onRemove;
    public LruMap(int maxEntries, Func<Map.Entry<K, V>> func) {
        // Access order (the third argument, true) moves an entry to the end when it is read, so
        // the eldest entry is the least recently used one.
        super(maxEntries + 1, 1, true);
        this.maxEntries = maxEntries;
        onRemove = func;
    }
    
    public LruMap(int maxEntries){
        this(maxEntries, null);
    }
    
    /**
     * A lower cap takes effect only on later insertions, and each insertion evicts at most one
     * entry.
     */
    public void updateMax(int newValue){
        maxEntries = newValue;
    }
    
    @Override
    protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
        boolean result = super.size() > maxEntries;
        if(result){
            if(onRemove != null){
                onRemove.excute(eldest);
            }
            return true;
        }
        return false;
    }
}
