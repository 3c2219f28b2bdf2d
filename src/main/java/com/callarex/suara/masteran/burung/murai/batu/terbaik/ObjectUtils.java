/*
 * Holds a static equality helper that treats two nulls as equal.
 */
package com.callarex.suara.masteran.burung.murai.batu.terbaik;

final class ObjectUtils {

    private ObjectUtils() {
    }

    // Null-safe equality
    static boolean areEqual(Object a, Object b) {
        return (a == null) ? (b == null) : a.equals(b);
    }
}
