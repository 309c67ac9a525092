/*
 * Checks that the filesystem holding a directory can fit the requested size while still keeping a
 * 32 MiB reserve, and throws InsufficientSpaceException when it cannot.
 */
package it.ixnenex.downloader.m;

import android.os.Build;
import android.os.StatFs;
import android.util.Log;

import it.ixnenex.downloader.InsufficientSpaceException;

/**
 * Storage utilities to check if can write on a certain path
 */
public class StorageUtils {

    public static void checkAvailableSpace(String outDir, long reqSize) throws InsufficientSpaceException {

        StatFs stats = new StatFs(outDir);
        long availableBytes = getAvailableBytes(stats) - 33554432L; //leave 32Mb free space on memory
        Log.d("StorageUtils", "AVAILABLE BYTES in MB: " + availableBytes / 1024 / 1024);
        // Subtracting the reserve can make the figure negative. Only exactly zero is caught here;
        // a negative value fails the next comparison for any non-negative request.
        if (availableBytes == 0)
            throw new InsufficientSpaceException("availableBytes = 0");

        if(availableBytes < reqSize)
            throw new InsufficientSpaceException("insufficient space, the file can't be written");


    }


    private static long getAvailableBytes(StatFs stats) {
        // Below this API level getAvailableBytes is unavailable, so the size is computed as blocks
        // times block size, cast to long before multiplying.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return stats.getAvailableBytes();
        } else {
            return (long) stats.getAvailableBlocks() * stats.getBlockSize();
        }
    }
}
