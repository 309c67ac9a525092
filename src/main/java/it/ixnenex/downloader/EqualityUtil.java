/*
 * Two nulls count as equal and one null as unequal; otherwise the first object's equals method
 * decides.
 */
package it.ixnenex.downloader;

/**
 * Null-safe equality, as {@code Format2.equals} uses it.
 */
public final class EqualityUtil {

    private EqualityUtil() {
    }

    public static boolean areEqual(Object first, Object second) {
        return first == null ? second == null : first.equals(second);
    }
}
