/*
 * Single-method callback that takes one value and returns nothing.
 */
package org.jalnovio.common;

public interface Func<U> {
    void excute(U u);
}
