package it.ixnenex.tdownloader.download;

import android.annotation.SuppressLint;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.orhanobut.logger.Logger;

import it.ixnenex.core.TransferTask;
import it.ixnenex.download.DownloadTask;
import it.ixnenex.tdownloader.FileTypeChecker;
import it.ixnenex.tdownloader.StorageLocator;
import it.ixnenex.tdownloader.TDownloadedApplication;
import it.ixnenex.tdownloader.archive.FileMetadataArchiveDao;
import it.ixnenex.tdownloader.download2.FileExtensionUtils;
import it.ixnenex.tdownloader.download2.FileNameUtils;
import it.ixnenex.tdownloader.download2.MediaDownloadHelper;
import it.ixnenex.tdownloader.download2.SchedulerProvider;
import it.ixnenex.tdownloader.download2.TransferUtils;
import it.ixnenex.tdownloader.model.FileMetadataArchive;

import java.io.File;
import java.util.Date;

/**
 * A Thread subclass, so the work happens on a new thread only after start(); calling run()
 * directly would do it on the caller's thread.
 */
public class DownloadFinisher extends Thread {

    private String extension, pathTo, pathFrom, obfuscatedFileName, fileName, url;
    private FinishListener listener;
    private final TransferTask target;
    /**
     * Set and read only in the route for a BrowserDownloadTask with finishAsPaused; true when the
     * source file lies under the path returned by TransferUtils.getExternalAmerigoPath, which
     * picks the conversion folder's root and the relative-path helper.
     */
    private boolean inAppStorage;
    /**
     * May be null; when present it gets the task item's uuid at the end of each route, on success
     * and on failure.
     */
    private final ConsumerHelper callback;


    /**
     * Only stores the arguments, and no file work happens until run(). target must not be null,
     * since each route ends by reading target.getItem().
     */
    public DownloadFinisher(TransferTask target, String pathFrom, String pathTo, String obfuscatedFileName, String fileName, String url, String extension,  ConsumerHelper callback) {
        this.pathTo = pathTo;
        this.pathFrom = pathFrom;
        this.url = url;
        this.obfuscatedFileName = obfuscatedFileName;
        this.fileName = fileName;
        this.extension = extension;
        this.target = target;
        this.callback = callback;
    }

    /**
     * run() reads this when reporting an outcome; set it before start() so the new thread is sure
     * to see it. A null listener just skips the notifications.
     */
    public void setListener(FinishListener listener) {
        this.listener = listener;
    }

    /**
     * CheckResult is suppressed because the saveProgress and extraction subscriptions are started
     * and their Disposable results are dropped, so nothing here can cancel them.
     */
    @Override
    @SuppressLint("CheckResult")
    public void run() {
        // This thread was built without a Runnable, so super.run() does nothing.
        super.run();

        File actualFile;
        Log.d("workerObfusctaror", "pathTo: " + pathTo + " , obfuscated: " + obfuscatedFileName);
        Log.d("workerObfusctaror", "pathFrom: " + pathFrom);

        //create move directory
        File from = new File(pathFrom);
        // mkdirs also creates missing parents; its result isn't checked, and if pathTo is still
        // missing, a rename into it returns false and the failure branch runs.
        File toDirectory = new File(pathTo);
        if (!toDirectory.exists()) {
            toDirectory.mkdirs();
        }

        // Sanitizing comes before trimming so the trim works on the cleaned text; both routes then
        // use this fileName.
        fileName = FileNameUtils.trimName(FileNameUtils.sanitizeFileName(fileName));

        if (!FileTypeChecker.getInstance().isPreviewable(extension, this.url)) {
            String fileExt = TransferUtils.getFileExtension(fileName, this.url);
            // The extension comes from TransferUtils (from the name and URL), else from the
            // extension field, else "bin". Example: "report" with nothing derivable and extension
            // "pdf" becomes "report.pdf"; with extension null or empty it becomes "report.bin".
            if (!FileExtensionUtils.hasExtension(fileName)) {

                if (fileExt != null) {
                    fileName = fileName.concat(".").concat(fileExt);
                } else if (this.extension != null && !this.extension.isEmpty()) {
                    fileName = fileName.concat(".").concat(this.extension);
                } else {
                    fileName = fileName.concat(".").concat("bin");
                }
            }

            try {
                // Made unique against files already in pathTo; if this throws, the trace is
                // printed and the current name is kept.
                fileName = TransferUtils.uniqueFileName(fileName, new File(pathTo));
            } catch (Exception e) {
                e.printStackTrace();
            }

            actualFile = new File(pathTo, fileName);

            // renameTo moves the file rather than copying it; a false result skips the archive and
            // task updates and reports onFailed.
            boolean res = from.renameTo(actualFile);

            if (res) {
                String pathFolder = FileNameUtils.getPathRelativeTo("Amerigo", actualFile.getAbsolutePath());
                // An empty relative folder is stored as "/".
                if (pathFolder.equalsIgnoreCase("")) {
                    pathFolder = "/";
                }

                String name = "";

                try {
                    // The archive name drops the extension, so "report.pdf" is stored as "report";
                    // if that helper throws, the full fileName is used.
                    name = FileExtensionUtils.getNameWithoutExtension(fileName);
                } catch (Exception e) {
                    e.printStackTrace();
                    name = fileName;
                }

                FileMetadataArchiveDao.getInstance().createArchive(name, actualFile.getPath()
                        , url, obfuscatedFileName
                        , actualFile.length(), pathFolder, new Date().getTime(), extension, false, "");

                // Only DownloadTask and BrowserDownloadTask targets get their name and path
                // updated and saved: the first through the sync manager, the second through the
                // local store. Both saves are subscribed on the single scheduler and not awaited,
                // so the listener may run before they complete.
                if (target instanceof DownloadTask) {
                    ((DownloadTask) target).getCloudObject().setName(name);
                    ((DownloadTask) target).getCloudObject().setPath(actualFile.getAbsolutePath());
                    TDownloadedApplication.getInstance().getSyncManager().saveProgress(target)
                            .subscribeOn(SchedulerProvider.getInstance().singleScheduler())
                            .observeOn(SchedulerProvider.getInstance().singleScheduler())
                            .subscribe();
                } else if (target instanceof BrowserDownloadTask) {
                    ((BrowserDownloadTask) target).getDownloadItem().setNameFile(name);
                    ((BrowserDownloadTask) target).getDownloadItem().setFinalPath(actualFile.getAbsolutePath());
                    TDownloadedApplication.getInstance().getLocalStore().saveProgress(target)
                            .subscribeOn(SchedulerProvider.getInstance().singleScheduler())
                            .observeOn(SchedulerProvider.getInstance().singleScheduler())
                            .subscribe();
                }

                if (listener != null) {
                    listener.onFinished(actualFile, this.url);
                }

            } else {
                Logger.e("file not created");
                if (listener != null) {
                    listener.onFailed();
                }
            }

            // Runs whether or not the rename succeeded.
            if (callback != null)
                callback.onTaskFinished(target.getItem().getUuid());

        } else {
            obfuscatedFileName = obfuscatedFileName.concat(".bin");
            if (target instanceof BrowserDownloadTask) {
                // createDownload in DownloadManager sets finishAsPaused from the item's
                // convert-to-audio flag; such files go to ".ConversionsToAudio" under an "Amerigo"
                // folder instead of pathTo.
                if (((BrowserDownloadTask) target).getFinishAsPaused()) {
                    // A null external path counts as not in app storage; in that case the storage
                    // directory from StorageLocator is the root.
                    inAppStorage = TransferUtils.getExternalAmerigoPath(TDownloadedApplication.getAppContext()) != null && from.getAbsolutePath().startsWith(TransferUtils.getExternalAmerigoPath(TDownloadedApplication.getAppContext()));
                    File conversionDir;
                    if (!inAppStorage) {
                        File amerigoDir = new File(StorageLocator.getInstance().getStorageDirectory(), "Amerigo");
                        conversionDir = new File(amerigoDir, ".ConversionsToAudio");
                    } else {
                        File amerigoDir = new File(TransferUtils.getExternalAmerigoPath(TDownloadedApplication.getAppContext()), "Amerigo");
                        conversionDir = new File(amerigoDir, ".ConversionsToAudio");
                    }

                    if (!conversionDir.exists()) {
                        // Created with its parents on first use.
                        conversionDir.mkdirs();
                    }
                    actualFile = new File(conversionDir.getAbsolutePath(), obfuscatedFileName);
                } else {
                    actualFile = new File(pathTo, obfuscatedFileName);
                }
            } else {
                actualFile = new File(pathTo, obfuscatedFileName);
            }
            boolean res = from.renameTo(actualFile);

            if (res) {
                String pathFolder = FileNameUtils.getPathRelativeTo("Amerigo", actualFile.getAbsolutePath());
                if (pathFolder.equalsIgnoreCase("")) {
                    pathFolder = "/";
                }

                // i counts the "[n]" suffixes this loop appended to a name that had no readable
                // counter.
                boolean checkName = true;
                long i = 0;

                // add or increase a "[n]" suffix until no archived file in the folder has the name
                while (checkName) {
                    // Each pass queries the archive again with the current name, so the loop ends
                    // only when no entry in pathFolder matches.
                    FileMetadataArchive m = FileMetadataArchiveDao.getInstance().findByNameAndFolder(fileName, pathFolder);

                    // Both the folder lookup and this compare ignore case. Example: if "song.mp3"
                    // is taken, the name becomes "song[1].mp3"; if that is taken too, the existing
                    // "[1]" is bumped to give "song[2].mp3". The counter is read as the digits
                    // between the last "[" and the closing "]".
                    if (m != null && pathFolder.equalsIgnoreCase(m.getPathFolderRelativeToRoot())) {

                        String ext = "";
                        // The base name is cut at the last dot, so "a.b.mp3" keeps "a.b" as its
                        // base.
                        if (FileExtensionUtils.hasExtension(fileName)) {
                            ext = FileExtensionUtils.getExtension(fileName);
                            int dotIndex = fileName.lastIndexOf(".");
                            fileName = fileName.substring(0, dotIndex);
                        }

                        int number = 0;
                        boolean hasCounter = false;

                        int open = fileName.lastIndexOf("[");
                        // The \d{1,9} check caps the counter at nine digits, so parseInt can't
                        // overflow: the largest, 999999999, plus one gives 1000000000, still below
                        // Integer.MAX_VALUE. Brackets holding letters or ten digits are no
                        // counter, so "song[x]" becomes "song[x][1]".
                        if (open >= 0 && fileName.endsWith("]") && fileName.substring(open + 1, fileName.length() - 1).matches("\\d{1,9}")) {
                            hasCounter = true;
                            number = Integer.parseInt(fileName.substring(open + 1, fileName.length() - 1));
                        }

                        if (hasCounter) {
                            fileName = fileName.substring(0, open + 1) + (number + 1) + "]";
                        } else {
                            if (i == 0)
                                fileName = fileName.concat("[" + (i + 1) + "]");
                            else
                                fileName = fileName.replace("[" + (i) + "]", "[" + (i + 1) + "]");
                            i++;
                        }

                        // The split-off extension goes back after the counter.
                        if (!ext.equalsIgnoreCase("")) {
                            fileName = fileName.concat(".").concat(ext);
                        }
                        continue;
                    }
                    // fileName now holds the unique display name used by every branch below.
                    checkName = false;

                    if (target instanceof BrowserDownloadTask) {
                        if (((BrowserDownloadTask) target).getFinishAsPaused()) {
                            try {
                                BrowserDownloadTask downloadTask = (BrowserDownloadTask) target;
                                String relativePath = "";

                                // Outside app storage the relative path comes from the download
                                // URL alone; inside it, the context-aware helper is used. An empty
                                // result becomes "/" as pathFolder did.
                                if (!inAppStorage)
                                    relativePath = TransferUtils.toRelativePath(downloadTask.getDownloadUrl());
                                else
                                    relativePath = TransferUtils.toRelativePathWithContext(downloadTask.getDownloadUrl(), TDownloadedApplication.getAppContext());

                                if (relativePath.equalsIgnoreCase(""))
                                    relativePath = "/";

                                // The .bin file is captured for the extraction callback, which may
                                // run after run() has returned.
                                File absolutePathFile = actualFile;
                                // On success the item switches to the m4a output (name, path,
                                // size, extension and MIME type), and the task gets that byte
                                // count, state code 5 and finish() before being saved to the local
                                // store. This branch creates no archive entry.
                                MediaDownloadHelper.extractAudioToM4a(actualFile.getPath(), pathTo, fileName, relativePath).subscribe(((pair, error) -> {
                                    if (error != null) {
                                        if (listener != null) {
                                            listener.onFailed();
                                        }
                                    } else {
                                        ((BrowserDownloadTask) target).getDownloadItem().setNameFile(fileName);
                                        ((BrowserDownloadTask) target).getDownloadItem().setFinalPath(pair.second.getAbsolutePath());
                                        ((BrowserDownloadTask) target).getDownloadItem().setContentLenght(pair.second.length());
                                        ((BrowserDownloadTask) target).getDownloadItem().setExtension("m4a");
                                        ((BrowserDownloadTask) target).getDownloadItem().setMimetype(MimeTypeMap.getSingleton().getMimeTypeFromExtension("m4a"));

                                        ((BrowserDownloadTask) target).setDownloadedBytes(pair.second.length());
                                        ((BrowserDownloadTask) target).setStateCode(5);
                                        ((BrowserDownloadTask) target).finish();

                                        TDownloadedApplication.getInstance().getLocalStore().saveProgress(target)
                                                .subscribeOn(SchedulerProvider.getInstance().singleScheduler())
                                                .observeOn(SchedulerProvider.getInstance().singleScheduler())
                                                .subscribe();
                                        if (listener != null) {
                                            listener.onFinished(absolutePathFile, this.url);
                                        }
                                    }

                                    // The .bin source is deleted on success and on error; on
                                    // success the listener was given this same file just before.
                                    absolutePathFile.delete();
                                    if (callback != null)
                                        callback.onTaskFinished(target.getItem().getUuid());

                                }));
                            } catch (Exception e) {
                                // Failures while setting up the extraction, such as in the
                                // relative-path helpers, are reported like an extraction error,
                                // but the .bin file is left in place.
                                if (listener != null) {
                                    listener.onFailed();
                                }
                                if (callback != null)
                                    callback.onTaskFinished(target.getItem().getUuid());
                            }
                        } else {
                            // A browser download without conversion is archived under the display
                            // name including its extension, unlike the non-previewable route,
                            // which drops it.
                            FileMetadataArchiveDao.getInstance().createArchive(fileName, actualFile.getPath()
                                    , url, obfuscatedFileName
                                    , actualFile.length(), pathFolder, new Date().getTime(), extension, false, "");

                            ((BrowserDownloadTask) target).getDownloadItem().setNameFile(fileName);
                            ((BrowserDownloadTask) target).getDownloadItem().setFinalPath(actualFile.getAbsolutePath());
                            TDownloadedApplication.getInstance().getLocalStore().saveProgress(target)
                                    .subscribeOn(SchedulerProvider.getInstance().singleScheduler())
                                    .observeOn(SchedulerProvider.getInstance().singleScheduler())
                                    .subscribe();

                            if (listener != null) {
                                listener.onFinished(actualFile, this.url);
                            }

                            if (callback != null)
                                callback.onTaskFinished(target.getItem().getUuid());
                        }
                    } else {
                        // Same archive and task updates as the non-previewable route, but with the
                        // full display name and the path of the .bin file.
                        FileMetadataArchiveDao.getInstance().createArchive(fileName, actualFile.getPath()
                                , url, obfuscatedFileName
                                , actualFile.length(), pathFolder, new Date().getTime(), extension, false, "");

                        if (target instanceof DownloadTask) {
                            ((DownloadTask) target).getCloudObject().setName(fileName);
                            ((DownloadTask) target).getCloudObject().setPath(actualFile.getAbsolutePath());
                            TDownloadedApplication.getInstance().getSyncManager().saveProgress(target)
                                    .subscribeOn(SchedulerProvider.getInstance().singleScheduler())
                                    .observeOn(SchedulerProvider.getInstance().singleScheduler())
                                    .subscribe();
                        } else if (target instanceof BrowserDownloadTask) {
                            ((BrowserDownloadTask) target).getDownloadItem().setNameFile(fileName);
                            ((BrowserDownloadTask) target).getDownloadItem().setFinalPath(actualFile.getAbsolutePath());
                            TDownloadedApplication.getInstance().getLocalStore().saveProgress(target)
                                    .subscribeOn(SchedulerProvider.getInstance().singleScheduler())
                                    .observeOn(SchedulerProvider.getInstance().singleScheduler())
                                    .subscribe();
                        }

                        if (listener != null) {
                            listener.onFinished(actualFile, this.url);
                        }

                        if (callback != null) {
                            callback.onTaskFinished(target.getItem().getUuid());
                        }
                    }
                }
            } else {
                // Failed rename in the previewable route: report it and release the task; nothing
                // is archived.
                if (listener != null) {
                    listener.onFailed();
                }
                if (callback != null) {
                    callback.onTaskFinished(target.getItem().getUuid());
                }
            }
        }
    }

    /**
     * Called on the finisher thread, or wherever the extraction result is delivered for the audio
     * route; nothing here posts them to the main thread.
     */
    public interface FinishListener {
        public void onFinished(File file, String url);

        public void onFailed();
    }
}
