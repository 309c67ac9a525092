/*
 * Converts milliseconds to microseconds, returning -9223372036854775807 unchanged.
 */
package it.ixnenex.downloader.m3u8parser;

public final class TimeUtils {

    public static long msToUs(long timeMs) {
        return timeMs == -9223372036854775807L ? -9223372036854775807L : 1000 * timeMs;
    }
}
