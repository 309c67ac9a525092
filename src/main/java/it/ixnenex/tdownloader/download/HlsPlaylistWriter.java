/*
 * Background thread that finishes an HLS download. It writes a small file with the "mpv" extension
 * into the task's save directory, containing the task's file name. It then saves a
 * FileMetadataArchive that points at the playlist downloadDir/uuid/uuid.m3u8 and carries the size
 * of that segment folder. The callback's cancel runs whether this succeeds or fails.
 */
package it.ixnenex.tdownloader.download;

import it.ixnenex.CrashReporter;
import it.ixnenex.tdownloader.archive.FileMetadataArchiveDao;
import it.ixnenex.tdownloader.download2.FileNameUtils;
import it.ixnenex.tdownloader.download2.TransferUtils;
import it.ixnenex.tdownloader.model.FileMetadataArchive;
import it.ixnenex.tdownloader.transferfiles.TransferManager;
import it.ixnenex.download.M3u8DownloadTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.Date;

public class HlsPlaylistWriter extends Thread {
    private M3u8DownloadTask task;
    private TransferManager callback;

    public HlsPlaylistWriter(M3u8DownloadTask task, TransferManager callback) {
        this.task = task;
        this.callback = callback;
    }

    /**
     * Sums the lengths of the entries directly inside downloadDir/uuid, without descending into
     * subfolders. Any exception gives 0, including the one raised when listFiles returns null for
     * a missing folder.
     */
    private long folderSize(M3u8DownloadTask task) {
        long size = 0;
        try {
            File dir = new File(task.getDownloadDir().concat("/").concat(task.getUuid()));
            File[] files = dir.listFiles();
            for (int i = 0; i < files.length; i++) {
                File file = files[i];
                if (file.exists())
                    size += file.length();
            }
        } catch (Exception e) {
            size = 0;
        }
        return size;
    }

    @Override
    public void run() {
        super.run();
        try {
            String ext = "mpv";
            // Drops the text from the last dot on, then normalizes and sanitizes it, so "clip.mp4"
            // becomes "clip" plus ".mpv". A name without a dot makes substring throw; that is
            // caught below, so no file or record is written.
            String filename = FileNameUtils.sanitizeFileName(FileNameUtils.normalize(task.getFileName().substring(0, task.getFileName().lastIndexOf(".")))).concat(".").concat(ext);
            filename = TransferUtils.uniqueFileName(filename, new File(task.getSaveDir()));
            FileMetadataArchive fileMetadataArchive =  new FileMetadataArchive();
            fileMetadataArchive.setNameFile(filename);
            fileMetadataArchive.setPathFile(task.getSaveDir().concat("/").concat(filename));
            fileMetadataArchive.setPathFolderRelativeToRoot("/");
            fileMetadataArchive.setExtensionFile("mpv");
            fileMetadataArchive.setMimeTypeFile("application/vnd.apple.mpegURL");
            fileMetadataArchive.setLastModified(new Date().getTime());
            fileMetadataArchive.setUuidFile(task.getUuid());
            // With download dir D and uuid U this is D/U/U.m3u8.
            fileMetadataArchive.setPathToHlsFileM3U8(task.getDownloadDir().concat("/").concat(task.getUuid().concat("/").concat(task.getUuid().concat(".m3u8"))));
            fileMetadataArchive.setSizeFile(folderSize(task));

            File file = new File(task.getSaveDir(), filename);
            File dir = file.getParentFile();
            if (!dir.exists() && !dir.mkdirs()) {
                throw new IllegalStateException("Couldn't create dir: " + dir);
            }
            FileOutputStream fos = new FileOutputStream(file);
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(fos);

            // The file's only content is the task's original file name, written with the platform
            // default charset.
            outputStreamWriter.write(task.getFileName());
            outputStreamWriter.flush();
            outputStreamWriter.close();
            fos.close();

            // Saved only after the file is written, so a write failure leaves no metadata record.
            FileMetadataArchiveDao.getInstance().save(fileMetadataArchive);
        } catch (Exception e) {
            CrashReporter.logException(e);
        } finally {
            // Runs on success and after any caught exception.
            callback.cancel();
        }

    }

}
