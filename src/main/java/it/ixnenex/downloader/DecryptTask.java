/*
 * Runnable that decrypts the copy of a file stored beside it under the same name plus _cript. It
 * streams that copy through CipherSource into the plain name, deletes the encrypted copy and
 * reports success or failure to the listener with the DownloadTask it was given.
 */
package it.ixnenex.downloader;

import java.io.File;
import java.io.IOException;

import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

/**
 * Decrypts the downloaded {@code _cript} file into the destination file and notifies the listener.
 */
public class DecryptTask implements Runnable {

    public interface DecryptListener {
        void onDecrypted(boolean success, DownloadTask task);
    }

    private final File file;
    private final DecryptListener listener;
    private final DownloadTask task;
    private final byte[] key;
    private final byte[] iv;


    public DecryptTask(File file, byte[] key, byte[] iv, DecryptListener listener, DownloadTask task) {
        this.file = file;
        this.listener = listener;
        this.key = key;
        this.iv = iv;
        this.task = task;
    }

    @Override
    public void run() {
        File decripted;
        File encripted;
        BufferedSource source = null;

        try {
            decripted = new File(file.getParent(), file.getName());
            encripted = new File(file.getParent(), file.getName() + "_cript");
            // createNewFile leaves an existing file alone; Okio.sink then opens it without append,
            // so old content is replaced.
            decripted.createNewFile();

            source = Okio.buffer(Okio.source(encripted));
            CipherSource cipherSource = new CipherSource(source, key, iv);
            BufferedSink sink = Okio.buffer(Okio.sink(decripted));
            sink.writeAll(cipherSource);
            // Closing flushes the buffered tail of the plaintext to the file.
            sink.close();
            // The delete result is not checked, so a leftover encrypted copy still counts as
            // success.
            encripted.delete();

            listener.onDecrypted(true, task);
        } catch (Exception e) {
            listener.onDecrypted(false, task);

        } finally {
            // The encrypted source is released on every path, and close errors are swallowed so
            // they cannot change the result already reported.
            if (source != null) {
                try {
                    source.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
