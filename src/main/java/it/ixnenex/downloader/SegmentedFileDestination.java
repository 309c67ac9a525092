/*
 * Stores a download in encrypted files named after the target, plus a part suffix when there are
 * several parts, plus _cript, and later joins plain parts onto the target. Writing and rollback
 * use the _cript names; transferSegments and getSegmentSize use the names without _cript, which
 * DecryptTask produces from _cript files. Joining appends parts in index order through
 * copySegment, which trims the first part found, checks the running size and deletes each part.
 */
package it.ixnenex.downloader;

import android.util.Log;

import androidx.core.os.CancellationSignal;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

import okio.Buffer;
import okio.BufferedSource;
import okio.Okio;
import okio.Sink;

import it.ixnenex.downloader.m.StorageUtils;

/**
 * Represents a destination on the file system for a {@code DownloadRequest}.
 */
public class SegmentedFileDestination implements DownloadRequest.Destination {
    private final File file;
    private final String segmentSuffix;
    /**
     * Returned by getIv; the array is kept by reference, so later changes the caller makes to it
     * show here.
     */
    private final byte[] iv;

    /**
     * Constructs a new {@code SegmentedFileDestination}.
     *
     * @param file The file where content is downloaded to.
     */
    public SegmentedFileDestination(File file, String segmentSuffix, byte[] key, byte[] iv) {
        this.file = file;
        this.segmentSuffix = segmentSuffix;
        this.iv = iv;
    }

    /**
     * Copies segment to the given destination with skipping some bytes.
     */
    private void copySegment(CancellationSignal cancelationSignal, File sourceFile, Sink sink, boolean skipBytes, int segmentSegmentIndex, long duration, int numberOfSegmentFiles) throws IOException {

        BufferedSource source = Okio.buffer(Okio.source(sourceFile));
        Buffer buffer = new Buffer();
        long read;
        // Only the first part that still exists is trimmed, so bytes an interrupted join already
        // appended are not written twice.
        if (skipBytes) {
            long destinationFileSize = file.length();
            long segmentSize = sourceFile.length();
            long bytesToSkip;
            // The last part may be longer or shorter than the rest, so its skip is measured from
            // the end: duration 900, target 870 and a 60-byte last part leave 30 missing and 30
            // skipped.
            if (segmentSegmentIndex == numberOfSegmentFiles - 1) {
                //if the segment that will skip bytes is the last segment
                Log.d("UDFileDestination", "the segment that will skip bytes is the last segment");
                long delta = duration - destinationFileSize;
                bytesToSkip = segmentSize - delta;
            } else {

                // Other parts assume every earlier part had this part's size: 250-byte parts with
                // the target at 610 make part 2 skip 610 - 500 = 110.
                bytesToSkip = destinationFileSize - (segmentSegmentIndex * segmentSize);
            }
            Log.d("UDFileDestination", "destinationFileSize: " + destinationFileSize + " - segmentSize: " + segmentSize + " - bytes to skip: " + bytesToSkip);
            source.skip(bytesToSkip);
        }

        try {
            // Reads up to 8192 bytes at a time; a chunk read as cancellation is seen is dropped by
            // buffer.clear, so the target stays short and the size check throws.
            while ((read = source.read(buffer, 8192)) != -1
                    && !cancelationSignal.isCanceled()) {
                sink.write(buffer, read);
            }

        } finally {
            buffer.clear();
            source.close();
            sink.flush();
        }

        long expectedFileSize;
        // Non-last parts must end at whole multiples of duration / n: duration 1000 with 4 parts
        // gives 250, 500, 750 and finally 1000, so the last part absorbs any remainder.
        if (segmentSegmentIndex != (numberOfSegmentFiles -1) ){
            long sizeOfSegments = duration / numberOfSegmentFiles;
            expectedFileSize = sizeOfSegments * (segmentSegmentIndex + 1);
        } else {
            expectedFileSize = duration;
        }
        // the destination must have the expected size once this segment is appended
        if (file.length() != expectedFileSize) {
            throw new IOException("cannot finalize this file, actual destinationFile length has unexpected size. DestinationFileSize: " + file.length() + " - Expected: " + expectedFileSize);
        }

        // The part is removed only after its size check passes, so a failed check leaves it on
        // disk.
        boolean isDeleted = sourceFile.delete();
        if (!isDeleted) {
            throw new IOException("cannot delete sourceFile");
        }
    }


    @Override
    public void reserveSpace(long length) throws InsufficientSpaceException {
        ensureDirectory();
        File parentDirectory = new File(file.getParent());
        StorageUtils.checkAvailableSpace(parentDirectory.getPath(), length);
    }

    @Override
    public OutputStream openOutputStream(int segmentSegmentIndex, int numberOfSegmentFiles, boolean shouldOverwrite, String md5) throws IOException {
        ensureDirectory();

        String postFix;
        if (numberOfSegmentFiles == 1)
            postFix = "";
        else
            postFix =  segmentSuffix + String.valueOf(segmentSegmentIndex);

        // One segment writes the target name plus _cript; several write target plus suffix plus
        // index plus _cript.
        File fileToRename = new File(file.getParent(), file.getName() + postFix + "_cript");
        // shouldOverwrite becomes FileOutputStream's append flag: true keeps and extends the
        // existing file, false truncates it.
        return new FileOutputStream(fileToRename, shouldOverwrite);
    }

    @Override
    public void rollback(int segmentIndex, int segmentCount, long length) {
        // Cuts length bytes from the end of the same _cript file openOutputStream opened, stopping
        // at zero: 300 minus 120 leaves 180, 100 minus 120 leaves 0. Failures are logged only.
        String postFix = segmentCount == 1 ? "" : segmentSuffix + segmentIndex;
        try (RandomAccessFile part = new RandomAccessFile(new File(file.getParent(), file.getName() + postFix + "_cript"), "rw")) {
            part.setLength(Math.max(0, part.length() - length));
        } catch (IOException e) {
            Log.e("UDFileDestination", "cannot roll back segment " + segmentIndex, e);
        }
    }

    @Override
    public void transferSegments(CancellationSignal cancelationSignal, int numberOfSegmentFiles, long duration) throws IOException {
        ensureDirectory();
        if (numberOfSegmentFiles == 1) {
            // A single part is written straight to the destination, so there is nothing to transfer.
            return;
        }
        // Appends to the target so content from an earlier, interrupted join stays for copySegment
        // to skip past.
        Sink writer = Okio.sink(new FileOutputStream(file, true));
        try {
            boolean firstSegmentFilePart = true;
            for (int segmentSegmentIndex = 0; segmentSegmentIndex < numberOfSegmentFiles && !cancelationSignal.isCanceled(); ++segmentSegmentIndex) {

                String postFix;
                if (numberOfSegmentFiles == 1)
                    postFix = "";
                else
                    postFix =  segmentSuffix + String.valueOf(segmentSegmentIndex);

                // Reads the part without _cript; a part that exists only as its _cript file counts
                // as missing and is logged and skipped.
                File sourceFile = new File(file.getParent(), file.getName() + postFix);

                if (sourceFile.exists()) {

                    Log.d("UDFileDestination", "file segment part" + segmentSegmentIndex + " exists. ShouldSkip: " + firstSegmentFilePart);
                    copySegment(cancelationSignal, sourceFile, writer, firstSegmentFilePart, segmentSegmentIndex, duration, numberOfSegmentFiles);
                    firstSegmentFilePart = false;
                } else {

                    Log.d("UDFileDestination", "file segment part" + segmentSegmentIndex + " NOT exists. ShouldSkip: " + firstSegmentFilePart);
                }
            }
        } finally {
            writer.close();
        }
    }

    @Override
    public long getSegmentSize(int segmentIndex) {
        // Checks the plain part name even when there is a single segment, while openOutputStream
        // writes the _cript name; -1 means that plain part is absent.
        File segment = new File(file.getParent(), file.getName() + segmentSuffix + String.valueOf(segmentIndex));
        return segment.exists() ? segment.length() : -1;
    }

    /**
     * Creates a directory including its ancestors if it does not exist.
     */
    public void ensureDirectory() {
        // mkdirs also returns false for a folder that already exists, so a false result is only
        // logged.
        if (!new File(file.getParent()).mkdirs()) {
            Log.d("UDFileDestination", "directory already exists");
        }
    }

    /**
     * Returns the file where content is downloaded to.
     */
    public File getFile() {
        return file;
    }

    // The IV of this segment; null leaves the downloader's own.
    public byte[] getIv() {
        return iv;
    }

    @Override
    public long length() {
        File concat = new File(file.getAbsolutePath());
        return concat.exists() ? concat.length() : -1;
    }
}
