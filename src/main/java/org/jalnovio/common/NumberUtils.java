/*
 * Unboxes a Long or Integer that may be null, returning the given default when it is null.
 */
package org.jalnovio.common;

public class NumberUtils {
    
    public static long getLong(Long v, long defaultValue){
        if(v != null) return v;
        return defaultValue;
    }
    
    public static int getInt(Integer v, int defaultValue){
        if(v != null) return v;
        return defaultValue;
    }
}
