/*
 * Backs the archive screen with file-system and database work: deleting, exporting, moving,
 * copying and renaming archived files and folders, queueing cloud uploads, adding entries to
 * playlists, and filtering the list as the user types. Each public action builds an RxJava Single
 * or Observable from a private builder, runs it on the io scheduler and reports to the attached
 * view on the main thread, checking getView() for null each time because the view can detach
 * mid-operation. Most of these actions share the busy flag, so a second action is ignored until
 * the first one's callback clears it. File changes go through java.io.File and Okio streams, and
 * the matching FileMetadataArchive records are kept in step through archiveDao. exportToDocument
 * depends on exportItem having stored the entry in selected first.
 */
package it.ixnenex.tdownloader.archive;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.hannesdorfmann.mosby3.mvp.MvpBasePresenter;
import com.orhanobut.logger.Logger;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.BiConsumer;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.internal.observers.BiConsumerSingleObserver;

import it.ixnenex.AnalyticsTracker;
import it.ixnenex.CrashReporter;
import it.ixnenex.PurchaseManager;
import it.ixnenex.RemoteConfigManager;
import it.ixnenex.cloudmanagercore.CloudService;
import it.ixnenex.cloudmanagercore.LocalFileSource;
import it.ixnenex.cloudmanagercore.model.cloudservice.CloudServiceObject;
import it.ixnenex.tdownloader.StorageLocator;
import it.ixnenex.tdownloader.TDownloadedApplication;
import it.ixnenex.tdownloader.archive.cloudaccount.LocalArchiveListTask;
import it.ixnenex.tdownloader.download2.FileExtensionUtils;
import it.ixnenex.tdownloader.download2.FileNameUtils;
import it.ixnenex.tdownloader.download2.MediaDownloadHelper;
import it.ixnenex.tdownloader.download2.SchedulerProvider;
import it.ixnenex.tdownloader.download2.TransferUtils;
import it.ixnenex.tdownloader.model.FileMetadataArchive;
import it.ixnenex.tdownloader.model.PlayListGroupEntry;
import it.ixnenex.tdownloader.playlists.PlayListRepository;
import it.ixnenex.transfer.CloudAccountManager;
import it.ixnenex.auth.session.CloudServiceSession;
import it.ixnenex.download.UploadTask;

import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import okio.BufferedSink;
import okio.Okio;
import okio.Source;

public class ArchivePresenter3 extends MvpBasePresenter<ArchiveView2> {

    /**
     * Entry stored by exportItem and read later by exportToDocument. It stays null until
     * exportItem has run.
     */
    private ArchiveEntry selected;

    /**
     * Latest text from the search stream. The flatMap in attachView writes it and the filtering
     * map reads it when a reloaded list arrives, so filtering always uses the newest query, even
     * for a list loaded for an older one.
     */
    private String searchQuery;

    /**
     * Observer of the running rename, kept so detachView can dispose it.
     */
    private BiConsumerSingleObserver<FileArchiveItem> renameDisposable;

    /**
     * Subscription to the view's search text, created in attachView and disposed in detachView.
     */
    private Disposable searchDisposable;

    /**
     * Guard against overlapping long operations. Each guarded public action returns at once while
     * it is true, sets it before starting work, and clears it in its completion callback.
     * detachView(false) also clears it. The playlist, export, list and access actions do not check
     * it.
     */
    private boolean busy;

    /**
     * List loader. Its execute callback feeds loadList and loadListFiltered, and its createSource
     * Single feeds the search stream.
     */
    private LocalArchiveListTask source;

    /**
     * Data-access object taken from the DAO singleton in the constructor. Every file operation
     * here keeps its records in step through it.
     */
    private FileMetadataArchiveDao archiveDao;

    private CloudAccountManager cloudManager;
    /**
     * Guard for loadList and loadListFiltered, so only one source.execute call runs at a time. The
     * execute callback and detachView(false) reset it.
     */
    private boolean loading;


    public ArchivePresenter3(LocalArchiveListTask source, CloudAccountManager cloudManager) {
        this.source = source;
        this.archiveDao = FileMetadataArchiveDao.getInstance();
        this.cloudManager = cloudManager;
    }


    /**
     * Builds a deferred delete. Entries of kind TYPE_FOLDER take the single-record branch: the
     * path on disk is removed, then HLS segments if needed, then the record. Every other kind is
     * treated as a directory tree, and records are removed by relative folder. An exception thrown
     * inside subscribe reaches the subscriber as onError.
     */
    private Single<FileArchiveItem> buildDeleteObservable(final FileArchiveItem item) {
        return Single.create(new SingleOnSubscribe<FileArchiveItem>() {
            @Override
            public void subscribe(SingleEmitter<FileArchiveItem> emitter) throws Exception {
                if (item.getKind() == ArchiveEntry.TYPE_FOLDER) {
                    FileMetadataArchive archive = archiveDao.findByPath(item.getModel().getPathFile());
                    // get real file
                    File file = new File(item.getModel().getPathFile());
                    // delete
                    boolean isRealFileDeleted;
                    // If the record's path is a directory it is removed recursively and counted as
                    // deleted without a check. A plain file reports its own result through
                    // File.delete.
                    if (file.isDirectory()) {
                        FileNameUtils.deleteRecursive(file);
                        isRealFileDeleted = true;
                    } else {
                        // in this case the real file is deleted SYNC !
                        isRealFileDeleted = file.delete();
                    }

                    // The database record is still intact here, so a failed file delete leaves the
                    // archive unchanged and the Single ends in error.
                    if (!isRealFileDeleted) {
                        throw new Exception("file deletion error");
                    }

                    // delete all underlying hls if hls mime type and no other archive uses them
                    if (archive.getMimeTypeFile().equalsIgnoreCase("application/vnd.apple.mpegURL") && archiveDao.countByHlsFile(archive) == 1) {
                        // The playlist file sits inside the folder that holds the segments, so its
                        // parent is the folder to clear.
                        File hlsFolder = new File(archive.getPathToHlsFileM3U8()).getParentFile();

                        if (hlsFolder.isDirectory()) {

                            File[] hlsFileList = hlsFolder.listFiles();

                            if (hlsFileList != null) {
                                for (File filee : hlsFileList) {
                                    // Results of the individual deletes are not checked. The
                                    // folder delete below fails while any child is left, and that
                                    // failure is what turns into an error.
                                    filee.delete();
                                }
                            }

                            // delete folder
                            if (!hlsFolder.delete()) {
                                throw new Exception("folder deletion error");
                            }
                        }
                    }

                    // The record is removed only after every disk step has succeeded, so an error
                    // above keeps the record.
                    archiveDao.deleteArchive(archive);

                    emitter.onSuccess(item);
                } else {
                    // Directory branch. The tree is removed from disk first, and then every record
                    // under its relative path.
                    File file = new File(item.getModel().getPathFile());
                    // delete folder recursively

                    FileNameUtils.deleteRecursive(file);
                    // Builds the folder's path relative to the archive root. Relative "/music/"
                    // and title "live" give "/music//live", and collapsing "//" turns that into
                    // "/music/live".
                    String relativePath = item.getModel().getPathFolderRelativeToRoot().concat("/").concat(item.getTitle()).replace("//", "/");

                    // The DAO receives both the relative and the absolute folder path. A false
                    // result produces an error even though the disk tree has already been deleted.
                    boolean isDeleted = archiveDao.deleteArchivesInFolder(relativePath, file.getAbsolutePath());
                    if (isDeleted) {
                        emitter.onSuccess(item);
                    } else {
                        throw new Exception("folder deletion error");
                    }
                }
            }
        });
    }

    /**
     * Writes the entry into the document whose Uri is carried by the intent's data. HLS recordings
     * are rebuilt by joining their segments in numeric order. Any other file is copied byte for
     * byte. Every failure is reported through the emitter. The outermost catch also sends the
     * exception to the crash reporter.
     */
    private Single<Boolean> writeExportedFile(ArchiveEntry entry, Intent intent) {

        return Single.create(emitter -> {
            try {
                if (entry.getModel() instanceof FileMetadataArchive) {

                    if (TransferUtils.isHlsMimeType(((FileMetadataArchive) entry.getModel()).getMimeTypeFile())) {
                        // The stream is opened in "wa" mode, which is write-and-append, and all
                        // segments are written into this one stream in sequence.
                        Uri documentUri = intent.getData();
                        // Open an OutputStream for the selected URI
                        try (OutputStream outputStream = TDownloadedApplication.getInstance()
                                .getContentResolver()
                                .openOutputStream(documentUri, "wa")) {
                            FileMetadataArchive mdArchive = (FileMetadataArchive) entry.getModel();

                            // prendi le cartella dove fai export, prendi tutti i ts e concatenali in ordine.

                            File exportedFileToWrite;

                            // per esportare prendo tutti i singoli segmenti contenuti nella cartella hls, li merge in un unico file
                            exportedFileToWrite = new File(mdArchive.getPathToHlsFileM3U8()).getParentFile();


                            if (exportedFileToWrite.isDirectory()) {

                                // The playlist file is dropped from the list. removeIf exists only
                                // from API level 24, so older devices build a filtered copy
                                // instead. Both paths compare a lower-cased path ending in "m3u8".
                                ArrayList<File> fileList = new ArrayList<>(Arrays.asList(exportedFileToWrite.listFiles()));
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                    // elimina file m3u8 dalla lista
                                    fileList.removeIf(file -> file.getAbsolutePath().toLowerCase().endsWith("m3u8"));
                                } else {
                                    ArrayList<File> realFileList = new ArrayList<>();
                                    for (File fileN : fileList) {
                                        if (!fileN.getAbsolutePath().toLowerCase().endsWith("m3u8")) {
                                            realFileList.add(fileN);
                                        }
                                    }
                                    fileList = realFileList;
                                }


                                // order files
                                Collections.sort(fileList, (file1, file2) -> {

                                    int num1 = Integer.valueOf(file1.getName().replace(".ts", "").replace(".txt", "").replace(".mp3", ""));
                                    int num2 = Integer.valueOf(file2.getName().replace(".ts", "").replace(".txt", "").replace(".mp3", ""));

                                    return Integer.compare(num1, num2);
                                });

                                try {
                                    for (File file : fileList) {
                                        if (file.getAbsolutePath().endsWith("m3u8")) {
                                            continue;
                                        }

                                        // Each segment gets a new buffered sink over the shared
                                        // stream. The sink is not closed here, because closing it
                                        // would close the stream; the try-with-resources closes
                                        // that stream once, after the last segment.
                                        Source source = Okio.source(file);
                                        BufferedSink bufferedSink = Okio.buffer(Okio.sink(outputStream));

                                        Logger.d("write file: " + file.getAbsolutePath());
                                        bufferedSink.writeAll(source);
                                        // the sink wraps the shared stream and is not closed, so push the buffered tail out
                                        bufferedSink.flush();
                                        source.close();
                                    }
                                } catch (Exception exception) {
                                    Logger.e(exception.getMessage());
                                    emitter.onError(exception);
                                }

                                emitter.onSuccess(true);
                            } else {
                                emitter.onError(new IllegalStateException());
                            }

                        } catch (Exception exception) {
                            emitter.onError(exception);
                        }
                    } else {
                        // Plain-file branch. Closing the buffered sink closes the OutputStream it
                        // wraps, so the stream opened just below is released when the try block
                        // ends.
                        FileMetadataArchive mdArchive = (FileMetadataArchive) entry.getModel();

                        File file = new File(mdArchive.getPathFile());
                        Uri documentUri = intent.getData();
                        OutputStream outputStream = TDownloadedApplication.getInstance()
                                .getContentResolver()
                                .openOutputStream(documentUri);
                        try (Source source = Okio.source(file);
                             BufferedSink bufferedSink = Okio.buffer(Okio.sink(outputStream))) {

                            bufferedSink.writeAll(source);
                            // write
                            emitter.onSuccess(true);

                        } catch (Exception exception) {
                            Logger.e(exception.getMessage());
                            emitter.onError(exception);
                        }
                    }
                } else emitter.onError(new IllegalStateException());
            } catch (Exception exception) {
                Logger.e("Error export file with SAF");
                CrashReporter.logException(exception);
                emitter.onError(exception);
            }
        });


    }

    /**
     * Exports the entry into a fixed folder under the external storage root, creating that folder
     * when it is missing. HLS recordings are merged into one file, and any existing file with that
     * name is overwritten. Other files are copied, and a name clash produces a unique name instead
     * of an overwrite.
     */
    private Single<Boolean> exportFile(ArchiveEntry entryArchive) {
        return Single.create(emitter -> {
            if (entryArchive.getModel() instanceof FileMetadataArchive) {
                if (TransferUtils.isHlsMimeType(((FileMetadataArchive) entryArchive.getModel()).getMimeTypeFile())) {
                    try {
                        // generate filename for the file;

                        FileMetadataArchive mdArchive = (FileMetadataArchive) entryArchive.getModel();
                        String fileName = mdArchive.getNameFile();


                        File storageDir = new File(Environment.getExternalStorageDirectory(), "Amerigo_exported");
                        if (!storageDir.exists()) {
                            // If not, create it
                            storageDir.mkdirs();
                        }


                        // The target name is the sanitized name in lower case, with each "mpv"
                        // replaced by "ts". If sanitizing leaves "Song.MPV" unchanged, it becomes
                        // "song.mpv" and then "song.ts".
                        File targetFileToSave = new File(storageDir, FileNameUtils.sanitizeFileName(fileName).toLowerCase().replace("mpv", "ts"));

                        // Segments are added with an appending sink, so the target must start
                        // empty. Without deleting and recreating it, a second export would add its
                        // bytes after the first export's content.
                        if (targetFileToSave.exists()) {
                            // elimino e sovrascrivo comunque
                            targetFileToSave.delete();
                        }

                        targetFileToSave.createNewFile();

                        // prendi le cartella dove fai export, prendi tutti i ts e concatenali in ordine.

                        File exportedFileToWrite;

                        // per esportare prendo tutti i singoli segmenti contenuti nella cartella hls, li merge in un unico file
                        exportedFileToWrite = new File(mdArchive.getPathToHlsFileM3U8()).getParentFile();


                        if (exportedFileToWrite.isDirectory()) {

                            ArrayList<File> fileList = new ArrayList<>(Arrays.asList(exportedFileToWrite.listFiles()));
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                // elimina file m3u8 dalla lista
                                fileList.removeIf(file -> file.getAbsolutePath().toLowerCase().endsWith("m3u8"));
                            } else {
                                ArrayList<File> realFileList = new ArrayList<>();
                                for (File fileN : fileList) {
                                    if (!fileN.getAbsolutePath().toLowerCase().endsWith("m3u8")) {
                                        realFileList.add(fileN);
                                    }
                                }
                                fileList = realFileList;
                            }


                            // order files
                            Collections.sort(fileList, (file1, file2) -> {

                                int num1 = Integer.valueOf(file1.getName().replace(".ts", "").replace(".txt", "").replace(".mp3", ""));
                                int num2 = Integer.valueOf(file2.getName().replace(".ts", "").replace(".txt", "").replace(".mp3", ""));

                                return Integer.compare(num1, num2);
                            });

                            for (File file : fileList) {
                                if (file.getAbsolutePath().endsWith("m3u8")) {
                                    continue;
                                }

                                // a failing segment is reported and the remaining ones are still appended
                                try (Source source = Okio.source(file);
                                     BufferedSink bufferedSink = Okio.buffer(Okio.appendingSink(targetFileToSave))) {

                                    Logger.d("write file: " + file.getAbsolutePath());
                                    bufferedSink.writeAll(source);

                                } catch (Exception exception) {
                                    Logger.e(exception.getMessage());
                                    emitter.onError(exception);
                                }
                            }

                            // The Single emits success after the loop. If a segment failed, the
                            // onError above was delivered first and this call is ignored.
                            emitter.onSuccess(true);
                        } else {
                            emitter.onError(new IllegalStateException());
                        }

                    } catch (Exception exception) {
                        emitter.onError(exception);
                    }
                } else {
                    FileMetadataArchive mdArchive = (FileMetadataArchive) entryArchive.getModel();
                    String fileName = mdArchive.getNameFile();
                    // Adds the stored extension when the name has none. For example, "clip" with
                    // extension "mp4" becomes "clip.mp4".
                    if (!FileExtensionUtils.hasExtension((fileName))) {
                        fileName = fileName.concat(".").concat(mdArchive.getExtensionFile());
                    }

                    File storageDir = new File(Environment.getExternalStorageDirectory(), "Amerigo_exported");
                    if (!storageDir.exists()) {
                        // If not, create it
                        storageDir.mkdirs();
                    }

                    File file = new File(mdArchive.getPathFile());

                    File targetFileToSave = new File(storageDir, FileNameUtils.sanitizeFileName(fileName));

                    // On a clash, the directory part of the target path, up to and including the
                    // last separator, is joined with a name that TransferUtils reports as unused
                    // in that folder.
                    if (targetFileToSave.exists()) {
                        String modifiedName = TransferUtils.uniqueFileName((fileName), targetFileToSave.getParentFile());
                        String pathToSave = targetFileToSave.getAbsolutePath().substring(0, FileExtensionUtils.lastSeparatorIndex(targetFileToSave.getAbsolutePath()) + 1).concat(modifiedName);
                        targetFileToSave = new File(pathToSave);
                    }

                    try (Source source = Okio.source(file);
                         BufferedSink bufferedSink = Okio.buffer(Okio.sink(targetFileToSave))) {

                        bufferedSink.writeAll(source);
                        // write
                        emitter.onSuccess(true);

                    } catch (Exception exception) {

                        Logger.e(exception.getMessage());
                        emitter.onError(exception);
                    }
                }
            } else emitter.onError(new IllegalStateException());
        });
    }

    /**
     * Moves all files of a folder, sub folders included, and updates the archive paths in the database.
     */
    private Single<Boolean> moveFolderLocal(final String folder, final FileArchiveItem archiveEntry, final String idPlayList) {
        // The root prefix is the part of the full path before the last occurrence of the relative
        // folder. For example, "/r/a/live" with relative "/a" gives "/r". If the relative folder
        // does not occur in the path, lastIndexOf returns -1, substring throws, and the catch
        // emits the generic error.
        return Single.create(emitter -> {

            try {
                FileMetadataArchive archive = archiveEntry.getModel();
                String pathToArchive = archiveEntry.getModel().getPathFile();
                int index = pathToArchive.lastIndexOf(archiveEntry.getModel().getPathFolderRelativeToRoot());

                String rootFolderPath = pathToArchive.substring(0, index);
                boolean isRootFolder = false;
                // The root is compared, case-insensitively, with the external storage path. When
                // that path is null, the entry counts as not being in the external root.
                if (TransferUtils.getExternalAmerigoPath(TDownloadedApplication.getInstance().getApplicationContext()) != null) {
                    isRootFolder = rootFolderPath.equalsIgnoreCase(TransferUtils.getExternalAmerigoPath(TDownloadedApplication.getInstance().getApplicationContext()));
                }

                // se relativepathtoroot = folder quindi già esiste, check prima
                if (folder.equalsIgnoreCase(archive.getPathFolderRelativeToRoot()) && ((idPlayList != null && isRootFolder) || (idPlayList == null && !isRootFolder))) {

                    emitter.onSuccess(true);
                } else {

                    // The destination's relative path is the target folder plus the folder title,
                    // with doubled slashes collapsed. For example, folder "/" and title "live"
                    // give "//live", which becomes "/live".
                    moveFilesRecursive(archive.getPathFile(), folder.concat("/")
                            .concat(archiveEntry.getTitle()).replace("//", "/"), idPlayList);

                    // cancella le cartelle locali rimaste vuote
                    deleteEmptyFolders(new File(archive.getPathFile()));

                    emitter.onSuccess(true);
                }
            } catch (Exception exception) {
                // Every failure is replaced by one generic exception, so the original cause does
                // not reach the view.
                emitter.onError(new Exception("error move folder local"));
            }
        });
    }


    /**
     * Deletes depth-first, so inner folders go before their parents. File.delete refuses non-empty
     * directories and returns false, and that result is ignored, so only folders left empty are
     * removed.
     */
    private static void deleteEmptyFolders(File folder) {
        File[] children = folder.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory()) deleteEmptyFolders(child);
            }
        }
        folder.delete();
    }

    /**
     * Moves every file in the tree that has a database record and rewrites its path and relative
     * folder. Files without a record are not touched. Subfolders recurse with the relative path
     * extended by their name. The first failure throws, and files already moved stay where they
     * are.
     */
    private void moveFilesRecursive(String pathToFile, String newRelativePath, String playlistIdToAttach) throws Exception {

        File folderToStartWith = new File(pathToFile);

        if (folderToStartWith.isDirectory()) {

            File[] listOfFiles = folderToStartWith.listFiles();

            // listFiles returns null when the folder cannot be read, and the loop then throws
            // NullPointerException to the caller.
            for (File fileR : listOfFiles) {
                if (!fileR.isDirectory()) {
                    FileMetadataArchive archived_ = archiveDao.findByPath(fileR.getPath());
                    if (archived_ != null) {

                        String oldArchivedPath = archived_.getPathFile();

                        //old full path
                        String pathToRootFolder = oldArchivedPath.substring(0, oldArchivedPath.lastIndexOf(archived_.getPathFolderRelativeToRoot()));

                        // new full path
                        String pathToRootFolderNew = playlistIdToAttach != null ? playlistIdToAttach : TransferUtils.getAmerigoCacheDir();


                        // Part of the old path after the relative folder. For example,
                        // "/r/a/song.mp3" with relative "/a" gives "/song.mp3".
                        String pathRootRelative = oldArchivedPath.substring(oldArchivedPath.lastIndexOf(archived_.getPathFolderRelativeToRoot()) + archived_.getPathFolderRelativeToRoot().length());

                        // Joins root, new relative path and suffix, then collapses "//". Root
                        // "/c", relative "/x/live" and suffix "/song.mp3" give
                        // "/c/x/live//song.mp3", which becomes "/c/x/live/song.mp3".
                        // String.replace handles "///" as one pair, which leaves "//".
                        String finalNewPath = pathToRootFolderNew.concat(newRelativePath.concat("/")).concat(pathRootRelative).replace("//", "/");

                        File oldRealFile = new File(fileR.getPath());
                        File newPathDocument = new File(finalNewPath); // where the file should be moved

                        // create folder if it does not exist

                        File folderToSave = new File(newPathDocument.getParent());
                        // Creates the destination folders first, because File.renameTo and the
                        // copy fallback both need the parent to exist.
                        folderToSave.mkdirs();

                        // File.renameTo fails across filesystems and in other cases. When it does,
                        // the file is copied and the source deleted. The move counts as done only
                        // if that delete succeeds.
                        boolean result = oldRealFile.renameTo(newPathDocument);

                        if (!result) {
                            // do a copy / paste
                            File sourceFile = new File(oldRealFile.getAbsolutePath());
                            File destinationFile = new File(newPathDocument.getAbsolutePath());

                            try (Source inputSource = Okio.source(sourceFile); BufferedSink outputSink = Okio.buffer(Okio.sink(destinationFile))) {

                                outputSink.writeAll(inputSource);
                                result = sourceFile.delete();

                            } catch (Exception exception) {
                                throw new Exception("error move file local");
                            }
                        }

                        // The record is updated only after the file has really moved. A failed
                        // move throws, and that ends the whole folder move.
                        if (result) {
                            // update db
                            archived_.setPathFile(finalNewPath);
                            archived_.setPathFolderRelativeToRoot(newRelativePath);

                            archiveDao.update(archived_);
                        } else {
                            Log.d("movefolder", "not moved");
                            throw new Exception("error move file local");
                        }

                    }
                } else {
                    moveFilesRecursive(fileR.getPath(), newRelativePath.concat("/").concat(fileR.getName()), playlistIdToAttach);
                }
            }
        }
    }

    /**
     * Moves a single file under newFullPath and updates its database entry.
     */
    private Single<Boolean> moveEntry(String newFullPath, FileArchiveItem mdArchive, String idPlayList) {
        // Moves one file under newFullPath, which is the relative folder, using the same path
        // arithmetic as moveFilesRecursive. If the destination already exists, the file gets a
        // unique name and the model's name is changed to match before the move. The DAO then
        // stores the new absolute path and relative folder.
        return Single.create(emitter -> {

            String oldArchivedPath = mdArchive.getModel().getPathFile();

            //old full path
            String pathToRootFolder = oldArchivedPath.substring(0, oldArchivedPath.lastIndexOf(mdArchive.getModel().getPathFolderRelativeToRoot()));

            // new full path
            String pathToRootFolderNew = idPlayList == null ? TransferUtils.getAmerigoCacheDir() : idPlayList;


            String pathRootRelative = oldArchivedPath.substring(oldArchivedPath.lastIndexOf(mdArchive.getModel().getPathFolderRelativeToRoot()) + mdArchive.getModel().getPathFolderRelativeToRoot().length());

            String finalNewPath = pathToRootFolderNew.concat(newFullPath.concat("/")).concat(pathRootRelative).replace("//", "/");

            File newPathDocument = new File(finalNewPath);
            File oldRealFile = new File(mdArchive.getModel().getPathFile());


            // Rinomina il file
            if (newPathDocument.exists()) {
                // The unique name is chosen within the destination folder and joined to the
                // directory part of the planned path. For "/c/x/song.mp3" that is "/c/x/" plus the
                // name TransferUtils returns.
                String modifiedName = TransferUtils.uniqueFileName((FileExtensionUtils.getFileName(newPathDocument.getAbsolutePath())), newPathDocument.getParentFile());
                String modifiedPath = finalNewPath.substring(0, FileExtensionUtils.lastSeparatorIndex(finalNewPath) + 1).concat(modifiedName);
                mdArchive.getModel().setNameFile(modifiedName);

                newPathDocument = new File(modifiedPath); // where the file should be moved
            }

            boolean result = oldRealFile.renameTo(newPathDocument);

            if (!result) {

                File sourceFile = new File(mdArchive.getModel().getPathFile());
                File destinationFile = newPathDocument;

                // move, delete source

                try (Source inputSource = Okio.source(sourceFile); BufferedSink outputSink = Okio.buffer(Okio.sink(destinationFile))) {

                    outputSink.writeAll(inputSource);
                    result = sourceFile.delete();

                } catch (Exception exception) {
                    // After onError the emitter reports itself disposed. The isDisposed checks
                    // below therefore keep a second error from being sent once this catch has
                    // fired.
                    emitter.onError(exception);
                    CrashReporter.logException(exception);
                }
            }

            if (result) {
                Logger.d(newFullPath);

                // update db
                if (archiveDao.updatePaths(newPathDocument.getPath(), newFullPath, mdArchive.getModel())) {
                    emitter.onSuccess(true);
                }
                else if (!emitter.isDisposed()) emitter.onError(new Exception("error move"));
            } else if (!emitter.isDisposed()) emitter.onError(new Exception("error move"));
        });
    }

    /**
     * Copies every file in the tree that has a database record, and adds a new record for each
     * copy with a random UUID, the current time and the new relative folder. Source files and
     * their records stay as they are. Subfolders recurse with their name added to the relative
     * path.
     */
    private void copyFilesRecursive(String oldPath, String newRelativePath, String playListIdToAttach) throws Exception {
        File folderToStartWith = new File(oldPath);

        if (folderToStartWith.isDirectory()) {

            File[] listOfFiles = folderToStartWith.listFiles();

            for (File fileR : listOfFiles) {
                if (!fileR.isDirectory()) {
                    FileMetadataArchive archived_ = archiveDao.findByPath(fileR.getPath());
                    if (archived_ != null) {
                        Log.d("copyfolder", "elem: " + archived_.getNameFile());
                        Log.d("copyfolder", "meta path to move: " + archived_.getPathFile());
                        Log.d("copyfolder", "meta relative path to move: " + archived_.getPathFolderRelativeToRoot());

                        String oldArchivedPath = archived_.getPathFile();

                        //old full path
                        String pathToRootFolder = oldArchivedPath.substring(0, oldArchivedPath.lastIndexOf(archived_.getPathFolderRelativeToRoot()));

                        // new full path
                        String pathToRootFolderNew = playListIdToAttach != null ? playListIdToAttach : TransferUtils.getAmerigoCacheDir();


                        String pathRootRelative = oldArchivedPath.substring(oldArchivedPath.lastIndexOf(archived_.getPathFolderRelativeToRoot()) + archived_.getPathFolderRelativeToRoot().length());

                        String finalNewPath = pathToRootFolderNew.concat(newRelativePath.concat("/")).concat(pathRootRelative).replace("//", "/");
                        Log.d("copyfolder", "meta path new: " + finalNewPath);

                        File oldRealFile = new File(fileR.getPath());
                        File newPathDocument = new File(finalNewPath); // where the file should be copied

                        File folderToSave = new File(newPathDocument.getParent());
                        folderToSave.mkdirs();

                        try (Source inputSource = Okio.source(oldRealFile); BufferedSink outputSink = Okio.buffer(Okio.sink(newPathDocument))) {

                            outputSink.writeAll(inputSource);
                            Date date = new Date();

                            // If createArchive returns false, the throw is caught by the catch
                            // below and thrown again with the same message. Any I/O error from the
                            // copy ends the same way.
                            if (!archiveDao.createArchive(archived_.getNameFile(), newPathDocument.getAbsolutePath(), archived_.getMimeTypeFile(), UUID.randomUUID().toString(), archived_.getSizeFile(), newRelativePath, date.getTime(), archived_.getExtensionFile(), archived_.isFromExt(), archived_.getPathToHlsFileM3U8())) {
                                throw new Exception("error copy file local");
                            }

                        } catch (Exception exception) {
                            throw new Exception("error copy file local");
                        }
                    }

                } else {
                    copyFilesRecursive(fileR.getPath(), newRelativePath.concat("/").concat(fileR.getName()), playListIdToAttach);
                }
            }
        }
    }

    /**
     * Normalizes the base name for display before asking the view to confirm the path. If
     * normalizing fails, the original name is shown. Nothing happens while no view is attached.
     */
    private void showPath(String path, String baseName) {

        if (getView() != null) {

            try {
                baseName = FileExtensionUtils.normalizePath(baseName);

            } catch (Exception e) {
                e.printStackTrace();
            }


            getView().showConfirmation(path, baseName);
        }
    }

    /**
     * Copies a folder tree under the target folder. It uses the same root test and skip rule as
     * moveFolderLocal: when the target equals the current relative folder and the playlist id
     * matches the root, it succeeds without copying. Unlike the move, no source folders are
     * removed afterwards.
     */
    private Single<Boolean> copyFolderLocal(String folder, ArchiveEntry archiveEntry, String idPlayList) {
        return Single.create(emitter -> {
            try {
                FileMetadataArchive archive = ((FileMetadataArchive) archiveEntry.getModel());
                String pathToArchive = ((FileMetadataArchive) archiveEntry.getModel()).getPathFile();
                int index = pathToArchive.lastIndexOf(((FileMetadataArchive) archiveEntry.getModel()).getPathFolderRelativeToRoot());

                String rootFolderPath = pathToArchive.substring(0, index);
                boolean isRootFolder = false;
                if (TransferUtils.getExternalAmerigoPath(TDownloadedApplication.getInstance().getApplicationContext()) != null) {
                    isRootFolder = rootFolderPath.equalsIgnoreCase(TransferUtils.getExternalAmerigoPath(TDownloadedApplication.getInstance().getApplicationContext()));
                }


                if (folder.equalsIgnoreCase(archive.getPathFolderRelativeToRoot()) && ((idPlayList != null && isRootFolder) || (idPlayList == null && !isRootFolder))
                ) {
                    emitter.onSuccess(true);
                } else {
                    // The copy goes to the target folder plus the folder title, with doubled
                    // slashes collapsed, just as moveFolderLocal does. Any failure is reported as
                    // one generic exception.
                    copyFilesRecursive(archive.getPathFile(), folder.concat("/").concat(archiveEntry.getTitle()).replace("//", "/"), idPlayList);
                    emitter.onSuccess(true);
                }
            } catch (Exception e) {
                emitter.onError(new Exception("error copy folder local"));
            }
        });
    }

    /**
     * Copies a single file into the target folder and adds a new database record for the copy.
     * Exceptions thrown from subscribe reach the subscriber as onError. It uses the same skip rule
     * as copyFolderLocal.
     */
    private Single<Boolean> copyFileLocal(String folder, ArchiveEntry archiveEntry, String idPlayList) {
        return Single.create(new SingleOnSubscribe<Boolean>() {
            @Override
            public void subscribe(SingleEmitter<Boolean> emitter) throws Exception {
                String pathToArchive = ((FileMetadataArchive) archiveEntry.getModel()).getPathFile();
                int index = pathToArchive.lastIndexOf(((FileMetadataArchive) archiveEntry.getModel()).getPathFolderRelativeToRoot());

                String rootFolderPath = pathToArchive.substring(0, index);
                boolean isRootFolder = false;
                if (TransferUtils.getExternalAmerigoPath(TDownloadedApplication.getInstance().getApplicationContext()) != null) {
                    isRootFolder = rootFolderPath.equalsIgnoreCase(TransferUtils.getExternalAmerigoPath(TDownloadedApplication.getInstance().getApplicationContext()));
                }


                // se relativepathtoroot = folder quindi già esiste
                if (folder.equalsIgnoreCase(((FileMetadataArchive) archiveEntry.getModel()).getPathFolderRelativeToRoot()) && ((idPlayList != null && isRootFolder) || (idPlayList == null && !isRootFolder))) {
                    emitter.onSuccess(true);
                } else {

                    String pathToArchive2 = ((FileArchiveItem) archiveEntry).getModel().getPathFile();
                    String pathRootToArchive = ((FileArchiveItem) archiveEntry).getModel().getPathFolderRelativeToRoot();

                    File oldFile = new File(((FileArchiveItem) archiveEntry).getModel().getPathFile());
                    int index2 = pathToArchive2.lastIndexOf(pathRootToArchive);

                    String rootFolderPath2 = pathToArchive2.substring(0, index2);
                    String finalPathFile;
                    String staticPathSave = idPlayList != null ? idPlayList : TransferUtils.getAmerigoCacheDir();

                    // Both branches build the same path: the playlist id or cache directory, then
                    // the folder, then "/".
                    if (idPlayList != null) finalPathFile = staticPathSave.concat(folder.concat("/"));
                    else finalPathFile = staticPathSave.concat(folder.concat("/"));
                    Logger.d("first pathfile: " + staticPathSave);
                    // Part of the path after the relative folder. For example, "/r/a/song.mp3"
                    // with relative "/a" gives "/song.mp3", which is then joined to the new folder
                    // path.
                    String pathQualcosa = pathToArchive2.substring(pathToArchive2.lastIndexOf(pathRootToArchive) + pathRootToArchive.length());
                    String finalNewPath = finalPathFile.concat(pathQualcosa).replace("//", "/");
                    Logger.d("pathfile final: " + staticPathSave);

                    File destinationFile = new File(finalNewPath); // where the file should be copied
                    String copyName = ((FileMetadataArchive) archiveEntry.getModel()).getNameFile();

                    // When the destination already exists, a unique name is chosen in its folder.
                    // copyName keeps the new record's name the same as the file actually written.
                    if (destinationFile.exists()) {
                        String modifiedName = TransferUtils.uniqueFileName((FileExtensionUtils.getFileName(destinationFile.getAbsolutePath())), destinationFile.getParentFile());
                        String modifiedPath = finalNewPath.substring(0, FileExtensionUtils.lastSeparatorIndex(finalNewPath) + 1).concat(modifiedName);
                        // update filename metadata
                        copyName = modifiedName;

                        destinationFile = new File(modifiedPath);
                    }


                    // solo devi crare il meta passato e cambiare il pathroot to relative
                    try (Source inputSource = Okio.source(oldFile); BufferedSink outputSink = Okio.buffer(Okio.sink(destinationFile))) {

                        outputSink.writeAll(inputSource);
                        FileMetadataArchive model = ((FileMetadataArchive) archiveEntry.getModel());


                        // The new record stores the target folder as its relative path, a fresh
                        // UUID and the current time. The other fields are copied from the source
                        // model.
                        if (!archiveDao.createArchive(copyName, destinationFile.getAbsolutePath(), model.getMimeTypeFile(), UUID.randomUUID().toString(), model.getSizeFile(), folder, new Date().getTime(), model.getExtensionFile(), model.isFromExt(), model.getPathToHlsFileM3U8())) {
                            emitter.onError(new Exception("error copy"));
                        } else {
                            emitter.onSuccess(true);
                        }

                    } catch (Exception exception) {
                        emitter.onError(exception);
                    }
                }
            }
        });
    }

    /**
     * Merges an HLS recording's segments into one file in a subfolder of the app's private files
     * directory and emits that file's absolute path. Naming, overwriting, numeric ordering and
     * per-segment appending work as in the HLS branch of exportFile.
     */
    private Single<String> mergeHlsSegments(FileMetadataArchive archive) {
        return Single.create(emitter -> {
            try {
                // generate filename for the file;

                String fileName = archive.getNameFile();

                File dir = new File(TDownloadedApplication.getAppContext().getFilesDir(), "Amerigo_uploads");
                if (!dir.exists()) {
                    dir.mkdirs();
                }


                File fileToStore = new File(dir, FileNameUtils.sanitizeFileName(fileName).toLowerCase().replace("mpv", "ts"));

                if (fileToStore.exists()) {
                    // elimino e sovrascrivo comunque
                    fileToStore.delete();
                }

                fileToStore.createNewFile();

                File filesToRead;

                // prendo tutti i singoli segmenti contenuti nella cartella hls, li merge in un unico file
                filesToRead = new File(archive.getPathToHlsFileM3U8()).getParentFile();


                if (filesToRead.isDirectory()) {

                    ArrayList<File> fileList = new ArrayList<>(Arrays.asList(filesToRead.listFiles()));
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        // elimina file m3u8 dalla lista
                        fileList.removeIf(file -> file.getAbsolutePath().toLowerCase().endsWith("m3u8"));
                    } else {
                        ArrayList<File> realFileList = new ArrayList<>();
                        for (File fileN : fileList) {
                            if (!fileN.getAbsolutePath().toLowerCase().endsWith("m3u8")) {
                                realFileList.add(fileN);
                            }
                        }
                        fileList = realFileList;
                    }


                    // order files
                    Collections.sort(fileList, (file1, file2) -> {

                        int num1 = Integer.valueOf(file1.getName().replace(".ts", "").replace(".txt", "").replace(".mp3", ""));
                        int num2 = Integer.valueOf(file2.getName().replace(".ts", "").replace(".txt", "").replace(".mp3", ""));

                        return Integer.compare(num1, num2);
                    });

                    for (File file : fileList) {
                        if (file.getAbsolutePath().endsWith("m3u8")) {
                            continue;
                        }

                        // a failing segment is reported and the remaining ones are still appended
                        try (Source source = Okio.source(file);
                             BufferedSink bufferedSink = Okio.buffer(Okio.appendingSink(fileToStore))) {

                            Logger.d("write file: " + file.getAbsolutePath());
                            bufferedSink.writeAll(source);

                        } catch (Exception exception) {
                            Logger.e(exception.getMessage());
                            emitter.onError(exception);
                        }
                    }

                    // The path is emitted even when a segment failed, but a Single delivers only
                    // the first terminal signal, so after an onError above the subscriber sees
                    // only the error.
                    emitter.onSuccess(fileToStore.getAbsolutePath());
                } else {
                    emitter.onError(new IllegalStateException());
                }

            } catch (Exception e) {
                emitter.onError(e);
            }

        });
    }

    /**
     * Prepares and hands off one upload task. Files with the "mpv" extension are first merged into
     * a single ".ts" file and sent with MIME type video/MP2T and the audio flag set. Other files
     * send their own path, with the stored MIME type only if MimeTypeMap knows it, and otherwise
     * an empty string.
     */
    private Single<Boolean> uploadFile(final CloudServiceObject cloudObject, FileArchiveItem fileItem, final CloudServiceSession accountInUse) {
        return Single.create(emitter -> {
            try {
                LocalFileSource fileSource = null;
                String fileNameUp = null;
                String mimeType = null;
                boolean isAudio = false;
                if (TransferUtils.isMpvExtension(fileItem.getModel().getExtensionFile())) {
                    // blockingGet runs the merge on the current thread. The callers subscribe this
                    // Single on the io scheduler, so the merge does not block the main thread.
                    String pathToAudio = mergeHlsSegments(fileItem.getModel()).blockingGet();

                    fileSource = new LocalFileSource(pathToAudio);
                    fileNameUp = fileItem.getModel().getNameFile().toLowerCase().replace("mpv", "ts");
                    mimeType = "video/MP2T";
                    isAudio = true;
                } else {
                    fileSource = new LocalFileSource(fileItem.getModel().getPathFile());
                    fileNameUp = fileItem.getModel().getNameFile();
                    MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
                    mimeType = mimeTypeMap.hasMimeType(fileItem.getModel().getMimeTypeFile()) ? fileItem.getModel().getMimeTypeFile() : "";
                }


                CloudService cloudService = cloudManager.getClient(accountInUse);
                // Keeps the name as it is when it already has an extension or the stored extension
                // is empty. Otherwise it appends the extension and sanitizes the result. For
                // example, "clip" with "mp4" becomes "clip.mp4".
                String finalName = FileExtensionUtils.hasExtension(fileNameUp) || fileItem.getModel().getExtensionFile().equalsIgnoreCase("") ? fileNameUp : FileNameUtils.sanitizeFileName(fileNameUp.concat(".").concat(fileItem.getModel().getExtensionFile()));

                UploadTask task = cloudManager.getOauthManager().createDefaultTask(cloudService, fileSource, finalName, cloudObject, mimeType, accountInUse.getAccountId(), isAudio);
                // The task is passed on in a fire-and-forget subscription whose errors are mapped
                // to false. The success emitted next only means the hand-off has happened, not
                // that the upload finished.
                cloudManager.removeItemFromAccount(task).subscribeOn(SchedulerProvider.getInstance().io()).onErrorReturnItem(false).subscribe();
                emitter.onSuccess(true);
            } catch (Exception ex) {
                emitter.onError(ex);
            }
        });
    }

    /**
     * Uploads every file under the folder that has a database record, keeping the folder layout on
     * the remote side through a relative path for each task. Any exception thrown while tasks are
     * prepared stops the loop and ends the Single with an error. Tasks queued before that point
     * stay queued.
     */
    private Single<Boolean> uploadFolder(CloudServiceObject cloudObject, final CloudServiceSession session, FileArchiveItem fileItem) {

        return Single.create(emitter -> {
            try {
                LocalFileSource fileSource = null;
                String fileNameUp = null;
                String mimeType = null;

                String fullPath = fileItem.getModel().getPathFile();
                File folderFile = new File(fullPath);
                ArrayList<File> allFiles = FileNameUtils.listAllFiles(folderFile);

                // ottieni metadati per ogni file

                ArrayList<FileMetadataArchive> allFilesMeta = new ArrayList<>();
                for (File listedFile : allFiles) {
                    FileMetadataArchive listedMeta = archiveDao.findByPath(listedFile.getPath());
                    if (listedMeta != null) allFilesMeta.add(listedMeta);
                }

                Log.d("archivepresenter", "size meta: " + allFilesMeta.size());

                for (FileMetadataArchive meta : allFilesMeta) {
                    boolean isAudio = false;
                    // Recordings with the "mpv" extension are merged first, as in uploadFile.
                    // Other files upload under their lower-cased name.
                    if (meta.getExtensionFile().equalsIgnoreCase("mpv")) {
                        String pathToAudio = mergeHlsSegments(meta).blockingGet();

                        fileSource = new LocalFileSource(pathToAudio);
                        fileNameUp = meta.getNameFile().toLowerCase().replace("mpv", "ts");

                        mimeType = "video/MP2T";
                        isAudio = true;
                    } else {
                        fileNameUp = meta.getNameFile().toLowerCase();
                        fileSource = new LocalFileSource(meta.getPathFile());

                        mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(meta.getExtensionFile());

                        boolean hasmime = MimeTypeMap.getSingleton().hasMimeType(meta.getMimeTypeFile()) ? true : false;
                        if (hasmime) {
                            mimeType = meta.getMimeTypeFile();
                        } else if (mimeType == null && !hasmime) mimeType = "*/*";
                    }

                    String finalName = FileExtensionUtils.hasExtension(fileNameUp) || meta.getExtensionFile().equalsIgnoreCase("") ? fileNameUp : FileNameUtils.sanitizeFileName(fileNameUp.concat(".").concat(meta.getExtensionFile()));

                    // Builds the remote folder path. For folder "/r/live" and file
                    // "/r/live/sub/a.mp3", removing the folder path gives "/sub/a.mp3", cutting at
                    // the last "/" gives "/sub", and adding the folder name gives "live/sub". A
                    // file directly inside the folder gives "live".
                    String pathToSave = meta.getPathFile().replace(folderFile.getPath(), "");
                    pathToSave = pathToSave.substring(0, pathToSave.lastIndexOf("/"));
                    pathToSave = folderFile.getName().concat(pathToSave);

                    Log.d("archivepresenter", "local relative: " + pathToSave);

                    CloudService cloudService = cloudManager.getClient(session);
                    UploadTask task = cloudManager.getOauthManager().createTask(cloudService, fileSource, finalName, cloudObject, mimeType, session.getAccountId(), pathToSave, false, isAudio);
                    // Each task is handed off without waiting for it, with errors mapped to false,
                    // so success below means every task was queued.
                    cloudManager.removeItemFromAccount(task).subscribeOn(SchedulerProvider.getInstance().ioScheduler()).onErrorReturnItem(false).subscribe();

                }

                emitter.onSuccess(true);
            } catch (Exception ex) {
                emitter.onError(ex);
            }
        });
    }


    /**
     * Deletes a batch. A failing item is dropped through onErrorResumeNext(empty) and the batch
     * continues, so the collected list holds only the items deleted. On success the view receives
     * the input list, not that subset.
     */
    public void deleteItems(final ArrayList<FileArchiveItem> items) {
        if (busy) {
            return;
        }

        busy = true;
        if (getView() != null) getView().hideKeyboard();

        Observable.fromIterable(items).flatMap(new Function<FileArchiveItem, Observable<FileArchiveItem>>() {
                    @Override
                    public Observable<FileArchiveItem> apply(FileArchiveItem item) throws Exception {
                        return buildDeleteObservable(item)
                                .toObservable()
                                .onErrorResumeNext(Observable.empty());
                    }
                })
                .toList()
                .subscribeOn(SchedulerProvider.getInstance().io())
                .observeOn(SchedulerProvider.getInstance().mainThread()).subscribe(new BiConsumerSingleObserver<>(new BiConsumer<List<FileArchiveItem>, Throwable>() {
                    @Override
                    public void accept(List<FileArchiveItem> result, Throwable throwable) throws Exception {

                        busy = false;

                        if (getView() != null) getView().showListEnd();
                        if (throwable != null) {
                            if (getView() != null) getView().showDeleteError(result, throwable);
                        } else {
                            if (getView() != null) getView().showItems(items);
                        }

                    }
                })

        )
        ;
    }

    /**
     * Stores the entry in selected so exportToDocument can use it later. With internal storage,
     * the view is asked to confirm the path. Otherwise the file is exported at once into the
     * export folder, and on success the view gets that folder's path built from the storage
     * locator.
     */
    @SuppressLint("CheckResult")
    public void exportItem(final ArchiveEntry item) {
        this.selected = item;
        if (StorageLocator.getInstance().isUsingInternalStorage()) {
            showPath(item.getSource(), item.getTitle());
        } else {
            if (getView() != null) getView().hideKeyboard();
            exportFile(item)
                    .subscribeOn(SchedulerProvider.getInstance().io())
                    .observeOn(SchedulerProvider.getInstance().mainThread())
                    .subscribe((success, throwable) -> {
                        if (getView() != null) {
                            getView().showListEnd();
                            if (throwable != null) {
                                getView().showExportError();
                            } else {
                                if (success) {
                                    File storageDir = new File(StorageLocator.getInstance().getStorageDirectory(), "Amerigo_exported");

                                    getView().showFolderTitle(item, storageDir.getAbsolutePath());
                                }
                            }
                        }
                    });
        }
    }

    /**
     * Needs exportItem to have stored selected first. If it is still null, the model lookup inside
     * writeExportedFile throws, the error is caught and logged, and the view shows the export
     * error.
     */
    @SuppressLint("CheckResult")
    public void exportToDocument(Intent resultData) {
        writeExportedFile(selected, resultData)
                .subscribeOn(SchedulerProvider.getInstance().io())
                .observeOn(SchedulerProvider.getInstance().mainThread())
                .subscribe((success, throwable) -> {
                    if (throwable != null) {
                        if (getView() != null) getView().showExportError();
                    } else {
                        if (getView() != null) getView().showListEnd();
                    }
                });

    }

    /**
     * Loads the folder's entries with the refresh indicator showing. While a load is running,
     * further calls are ignored. The callback clears the flag before updating the view, so a call
     * made from the view's callback can start a new load.
     */
    public void loadList(String path, String title) {
        if (loading) return;

        loading = true;
        if (getView() != null) getView().showRefreshing();

        source.execute((results, throwable) -> {

            loading = false;

            if (getView() != null) getView().hideRefreshing();
            if (throwable != null) {
                // A failed load is reported through showCopyMenu, and the list is left unchanged.
                if (getView() != null) getView().showCopyMenu();
            } else {
                if (getView() != null) getView().showSelectedItems((List<FileArchiveItem>) results);
            }

        }, path, false, title);


    }

    /**
     * Loads the list like loadList, without the refresh indicator and with the given hidden flag.
     */
    public void loadListFiltered(String path, String folderName, boolean hiddenF) {

        if (loading) return;

        loading = true;

        source.execute((results, throwable) -> {

            loading = false;

            if (throwable != null) {
                if (getView() != null) getView().showCopyMenu();
            } else {
                if (getView() != null) getView().showSelectedItems((List<FileArchiveItem>) results);
            }

        }, path, hiddenF, folderName);
    }

    public List<PlayListGroupEntry> getPlaylistGroups() {
        return PlayListRepository.getInstance().getPlayLists();
    }

    public void moveFolder(String idPlaylistToAttach, ArchiveEntry archiveEntry, String folderPath) {
        if (busy) {
            return;
        }

        busy = true;
        if (getView() != null) getView().hideKeyboard();

        // The Single ends in error only on an exception during the move. A move that the skip rule
        // judged already done also succeeds and leads to showFolder.
        moveFolderLocal(idPlaylistToAttach, (FileArchiveItem) archiveEntry, folderPath).subscribeOn(SchedulerProvider.getInstance().io())
                .observeOn(SchedulerProvider.getInstance().mainThread()).subscribe(new BiConsumer<Boolean, Throwable>() {
                    @Override
                    public void accept(Boolean success, Throwable throwable) throws Exception {

                        busy = false;

                        if (getView() != null) getView().showListEnd();
                        if (throwable != null) {
                            if (getView() != null) getView().showRetryButton();
                        } else {
                            if (getView() != null) getView().showFolder(archiveEntry);
                        }

                    }
                });
    }

    public void moveItemTo(String folderPath, ArchiveEntry archiveEntry, String playlistIdToAttach
    ) {
        if (busy) {
            return;
        }
        busy = true;

        if (getView() != null) getView().hideKeyboard();

        // An error leads to navigateBack. Success reports the target folder and entry to the view.
        moveEntry(folderPath, (FileArchiveItem) archiveEntry, playlistIdToAttach).subscribeOn(SchedulerProvider.getInstance().io())
                .observeOn(SchedulerProvider.getInstance().mainThread()).subscribe((success, throwable) -> {

                    busy = false;

                    if (getView() != null) getView().showListEnd();

                    if (throwable != null) {
                        if (getView() != null) getView().navigateBack();
                    } else {
                        if (getView() != null) getView().showMessageFor(folderPath, archiveEntry);
                    }

                })
        ;

    }

    public void moveItems(String folderPath, ArrayList<ArchiveEntry> selectedItems, String idPlaylistToAttach
    ) {
        if (busy) {
            return;
        }
        busy = true;
        if (getView() != null) getView().hideKeyboard();

        // Entries are routed by kind: TYPE_FOLDER entries go through moveEntry and the others
        // through moveFolderLocal. Each failure becomes false through onErrorReturnItem, so the
        // list has one Boolean per entry and the batch never stops early.
        Observable.fromIterable(selectedItems).flatMap(new Function<ArchiveEntry, Observable<Boolean>>() {
                    @Override
                    public Observable<Boolean> apply(ArchiveEntry item) throws Exception {
                        if (item.getKind() == ArchiveEntry.TYPE_FOLDER) {
                            return moveEntry(folderPath, (FileArchiveItem) item, idPlaylistToAttach).onErrorReturnItem(false).toObservable();
                        } else {
                            return moveFolderLocal(folderPath, (FileArchiveItem) item, idPlaylistToAttach)
                                    .onErrorReturnItem(false)
                                    .toObservable();
                        }

                    }
                }).toList().subscribeOn(SchedulerProvider.getInstance().io())
                .observeOn(SchedulerProvider.getInstance().mainThread()).subscribe((results, t) -> {

                    busy = false;

                    if (getView() != null) getView().showListEnd();

                    if (t != null) {
                        if (getView() != null) getView().showBatchFailure(results, t);
                    } else {
                        if (getView() != null) getView().showDeleteResults(results);
                    }
                });

    }

    /**
     * Renames an entry on the io scheduler. Entries of kind TYPE_FOLDER rename a single record:
     * the record is looked up by name and relative folder, and the file on disk is renamed only
     * when the model's isFromExt flag is set. The other kinds rename a directory on disk and then
     * the records under it.
     */
    public void renameEntry(FileArchiveItem entry, String newFileName) {
        if (busy) {
            return;
        }
        busy = true;

        if (getView() != null) getView().hideKeyboard();

        Single<FileArchiveItem> rename = Single.create(new SingleOnSubscribe<FileArchiveItem>() {
            @Override
            public void subscribe(SingleEmitter<FileArchiveItem> emitter) throws Exception {
                if (entry.getKind() == ArchiveEntry.TYPE_FOLDER) {
                    // find by name and relative folder
                    FileMetadataArchive archive = archiveDao.findByNameAndFolder(entry.getModel().getNameFile(), entry.getModel().getPathFolderRelativeToRoot());

                    if (archive != null) {

                        // The stored name keeps the extension. For example, "song" with extension
                        // "mp3" is stored as "song.mp3", and the subtitle shows just "song".
                        if (!archive.getExtensionFile().equalsIgnoreCase("")) {
                            archive.setNameFile(newFileName.concat(".").concat(archive.getExtensionFile()));
                        } else {
                            archive.setNameFile(newFileName);
                        }
                        entry.setSubtitle(newFileName);
                    } else {
                        throw new Exception("realm error");
                    }

                    boolean result = archiveDao.update(archive);
                    if (result) {

                        if (entry.getModel().isFromExt()) {
                            File fileToSave_ = new File(entry.getModel().getPathFile());
                            // Builds the new path by replacing the old name inside the full path.
                            // For example, "/r/a/old.mp3" with name "old.mp3" and new name "song"
                            // gives "/r/a/song.mp3". String.replace changes every place the old
                            // name appears in the path.
                            String newFileNamePlusMime = entry.getModel().getExtensionFile() != null ? entry.getModel().getPathFile().replace(entry.getModel().getNameFile(), newFileName.concat(".").concat(entry.getModel().getExtensionFile())) : entry.getModel().getPathFile().replace(entry.getModel().getNameFile(), newFileName);
                            // The path is written to the record only if the rename on disk
                            // succeeds. A failed rename still emits success, with only the name
                            // updated.
                            if (fileToSave_.renameTo(new File(newFileNamePlusMime))) {
                                archive.setPathFile(newFileNamePlusMime);
                                archiveDao.update(archive);
                            }
                        } else entry.getModel().setNameFile(newFileName);
                        emitter.onSuccess(entry);
                    } else {
                        throw new Exception("realm error");
                    }
                } else {

                    String pathToRootFolder = entry.getModel().getPathFile();

                    String pathRootRelative = entry.getModel().getPathFolderRelativeToRoot();

                    // Old relative path of the folder being renamed. For example, "/music" and
                    // title "live" give "/music/live".
                    String finalNewPath = entry.getModel().getPathFolderRelativeToRoot().concat("/").concat(entry.getTitle()).replace("//", "/");

                    String oldName = entry.getTitle();
                    File oldFolder = new File(pathToRootFolder);

                    // The new folder is a sibling of the old one. For example, "/r/music/live"
                    // renamed to "new" becomes "/r/music/new".
                    String finalPathFile = pathToRootFolder.substring(0, pathToRootFolder.lastIndexOf("/")).concat("/").concat(newFileName);
                    File destinationFile = new File(finalPathFile); // where the folder should be renamed to


                    boolean result = oldFolder.renameTo(destinationFile);

                    // update the list

                    if (result) {
                        // Records are updated only after the rename on disk has succeeded. If the
                        // update fails, the folder has already been renamed on disk and the Single
                        // ends with "error rename".
                        boolean isUpdated = archiveDao.renameFolder(finalNewPath, pathToRootFolder, pathRootRelative, newFileName, oldName);

                        if (isUpdated) {
                            entry.setSubtitle(newFileName);
                            emitter.onSuccess(entry);
                        } else {
                            emitter.onError(new Exception("error rename"));
                        }
                    } else emitter.onError(new Exception("error rename"));
                }
            }
        }).subscribeOn(SchedulerProvider.getInstance().io()).observeOn(SchedulerProvider.getInstance().mainThread());

        // The observer is kept so detachView can dispose it, and a disposed observer receives no
        // callback. An error is reported through showSortOptions. Success shows the entry, whose
        // subtitle now holds the new name.
        renameDisposable = new BiConsumerSingleObserver<>((item, throwable) -> {
            busy = false;
            if (getView() != null) getView().showListEnd();
            if (throwable != null) {
                if (getView() != null) getView().showSortOptions();
            } else {
                if (getView() != null) getView().showItemDetails(entry);
            }
        });
        rename.subscribe(
                renameDisposable);

    }

    /**
     * Only logs an analytics event through the given tracker. Nothing here cancels a running
     * operation.
     */
    public void cancelTask(AnalyticsTracker instance) {
        instance.logConvertVideoToAudio();
    }

    public void uploadFolderToCloud(CloudServiceObject buildGoogleDrive, CloudServiceSession currentSession, FileArchiveItem items) {
        if (busy) {
            return;
        }
        busy = true;

        if (getView() != null) getView().hideKeyboard();

        // Success means the upload tasks were queued. An error only hides the progress indicator.
        uploadFolder(buildGoogleDrive, currentSession, items).subscribeOn(SchedulerProvider.getInstance().io())
                .observeOn(SchedulerProvider.getInstance().mainThread())
                .subscribe((s, t) -> {

                    busy = false;

                    if (getView() != null) getView().showListEnd();

                    if (t != null) {
                        if (getView() != null) getView().hideProgress();
                    } else {
                        if (getView() != null) getView().showUploadStarted();
                    }

                });

    }

    /**
     * Uploads entries one after another through concatMap. Entries of kind TYPE_FILE go through
     * uploadFolder. Other entries with the "mpv" extension are skipped and count as success, and
     * the rest go through uploadFile. Each failure becomes false, so every entry is still tried.
     */
    public void uploadAll(CloudServiceObject buildGoogleDrive, CloudServiceSession currentSession, ArrayList<ArchiveEntry> items) {
        if (busy) {
            return;
        }
        busy = true;

        if (getView() != null) getView().hideKeyboard();


        Observable.just(items).concatMapIterable(list -> list).concatMap(new Function<ArchiveEntry, Observable<Boolean>>() {
            @Override
            public Observable<Boolean> apply(ArchiveEntry entry) throws Exception {

                FileArchiveItem item = (FileArchiveItem) entry;
                if (item.getKind() == ArchiveEntry.TYPE_FILE) {

                    return uploadFolder(buildGoogleDrive, currentSession, item).onErrorReturnItem(false).toObservable();
                } else {
                    if (item.getModel().getExtensionFile().equalsIgnoreCase("mpv")) {
                        return Observable.just(true);
                    } else {
                        return uploadFile(buildGoogleDrive, item, currentSession).onErrorReturnItem(false).toObservable();
                    }
                }
            }
        }).toList().map((resultFinal) -> {
            // The batch succeeds only if every result is true. For example, [true, false, true]
            // gives false, and the view shows showNoConnection just as it does for an error.
            boolean isFinished = true;
            for (boolean resultF : resultFinal) {
                if (!resultF) {
                    isFinished = false;
                    break;
                }
            }
            return isFinished;
        }).subscribeOn(SchedulerProvider.getInstance().io())
                .observeOn(SchedulerProvider.getInstance().mainThread()).subscribe((s, t) -> {

                    busy = false;

                    if (getView() != null) getView().showListEnd();

                    if (t != null) {
                        if (getView() != null) getView().showNoConnection();
                    } else {
                        if (s) {
                            if (getView() != null) getView().showUploadStarted();
                        } else {
                            if (getView() != null) getView().showNoConnection();
                        }
                    }
                });
    }

    /**
     * When the flag is false, the guards are reset and the running list load, rename and search
     * subscription are cancelled. When it is true, all of them are left as they are. Disposing the
     * rename observer drops its callback, so busy is reset here rather than there.
     */
    @Override
    public void detachView(boolean empty) {
        super.detachView(empty);

        if (!empty) {

            loading = false;
            busy = false;

            if (source != null) {
                source.cancel();
            }

            if (renameDisposable != null) {
                renameDisposable.dispose();
            }

            if (searchDisposable != null) {
                searchDisposable.dispose();
            }
        }
    }

    /**
     * Creates one playlist track from the entry's archive record. It does not use the busy guard,
     * so it can run alongside other operations.
     */
    public void addToPlaylist(ArchiveEntry entry, PlayListGroupEntry playlist) {
        MediaDownloadHelper.createTrackFromArchive(((FileMetadataArchive) entry.getModel()), playlist)
                .subscribeOn(SchedulerProvider.getInstance().io())
                .observeOn(SchedulerProvider.getInstance().mainThread())
                .subscribe((t) -> {
                    if (getView() != null) {
                        getView().showAddedToPlaylist(t);
                    }

                }, (e) -> {
                    if (getView() != null) getView().showPlaylistError();
                });
    }

    public void addAllToPlaylist(ArrayList<ArchiveEntry> selectedItems, PlayListGroupEntry playlist) {
        // Tracks are created one at a time in selection order through concatMap. An error in any
        // of them ends the whole batch with showPlaylistError.
        Observable.just(selectedItems).concatMapIterable(list -> list).concatMap(new Function<ArchiveEntry, Observable<Boolean>>() {
                    @Override
                    public Observable<Boolean> apply(ArchiveEntry item) throws Exception {
                        return MediaDownloadHelper.createTrackFromArchive(((FileArchiveItem) item).getModel(), playlist)
                                .toObservable();
                    }
                }).toList().subscribeOn(SchedulerProvider.getInstance().io())
                .observeOn(SchedulerProvider.getInstance().mainThread())
                .subscribe((result, t) -> {
                    if (getView() != null) {

                        if (t != null) {
                            getView().showPlaylistError();
                            return;
                        }
                        // only the first result is checked
                        Iterator<Boolean> iterator = result.iterator();
                        if (iterator.hasNext() && !iterator.next()) {
                            getView().showPlaylistPartialError();
                        }

                        getView().showDownloadButton();

                    }
                });
    }

    /**
     * Calls hideKeyboard again on a new view when an operation is still running. The search stream
     * then starts: text is debounced by 300 ms on the io scheduler, each query reloads the
     * entries, and the list is narrowed to titles starting with the query. The current path is
     * read once here, so a later path change needs a new attachView.
     */
    @Override
    public void attachView(final ArchiveView2 view) {
        super.attachView(view);
        // questo serve per trovare lo stato rispetto a prima
        if (busy) {
            view.hideKeyboard();
        }
        String path = getView().getCurrentPath();
        searchDisposable = view.getPathObservable()
                .debounce(300L, TimeUnit.MILLISECONDS, SchedulerProvider.getInstance().io())
                .flatMap(text -> {
                    searchQuery = text;

                    // A failed reload becomes an empty list, so a source error does not end the
                    // search stream.
                    return source.createSource(path, false, getView().getFolderName())
                            .toObservable()
                            .onErrorReturnItem(new ArrayList<>());
                })
                .map(new Function<List<FileArchiveItem>, List<FileArchiveItem>>() {
                    @Override
                    public List<FileArchiveItem> apply(List<FileArchiveItem> entries) throws Exception {
                        List<FileArchiveItem> filtered = new ArrayList<>();
                        for (FileArchiveItem entry : entries) {
                            // Case-insensitive prefix match. For example, "li" matches "Live Set"
                            // but not "Olive".
                            if (entry.getTitle().toLowerCase().startsWith(searchQuery.toLowerCase())) {
                                filtered.add(entry);
                            }
                        }
                        return filtered;
                    }
                })


                .subscribeOn(SchedulerProvider.getInstance().io())
                .observeOn(SchedulerProvider.getInstance().mainThread())
                .doOnError(new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable x) throws Exception {
                        if (getView() != null) getView().requestStoragePermission();
                    }
                })

                .subscribe(new Consumer<List<FileArchiveItem>>() {
                    @Override
                    public void accept(List<FileArchiveItem> items) throws Exception {
                        if (getView() != null) getView().showItemsList(items);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable error) throws Exception {
                        if (getView() != null) getView().requestStoragePermission();
                    }
                });

    }

    /**
     * Checks access. Premium users get true, and everyone else gets the remote flag's value. The
     * view receives the result together with the entry. If either step fails, the callback still
     * runs, with a null Boolean.
     */
    public void requestAccess(final ArchiveEntry entry) {
        PurchaseManager.getInstance().checkPremium()
                .flatMap(new Function<Boolean, Single<Boolean>>() {
                    @Override
                    public Single<Boolean> apply(Boolean isPremium) throws Exception {
                        // check if i have premium

                        if (isPremium) {
                            return Single.just(true);
                        } else {
                            return RemoteConfigManager.getInstance().isRemoteFlagEnabled();
                        }
                    }
                }).subscribeOn(SchedulerProvider.getInstance().io())
                .observeOn(SchedulerProvider.getInstance().mainThread())
                .subscribe((s, t) -> {
                    if (getView() != null) {
                        getView().setItemChecked(s, entry);

                    }
                });
    }

    /**
     * Extracts the file's audio to m4a in the folder that holds it, passing along the name and
     * relative folder. It shares the busy guard with the other long operations and reports the
     * result through the conversion views.
     */
    public void moveArchive(FileMetadataArchive archive) {

        if (busy) {
            return;
        }
        busy = true;

        if (getView() != null) {
            getView().showConverting();
        }

        String pathToArchive = archive.getPathFile();
        // remove filename
        String onlyWithOutNameFile = pathToArchive.substring(0, pathToArchive.lastIndexOf("/"));


        MediaDownloadHelper.extractAudioToM4a(archive.getPathFile(), onlyWithOutNameFile, archive.getNameFile(), archive.getPathFolderRelativeToRoot())
                .subscribeOn(SchedulerProvider.getInstance().io())
                .observeOn(SchedulerProvider.getInstance().mainThread())
                .subscribe((pair, t) -> {

                    busy = false;

                    if (getView() != null) {

                        if (t != null) {
                            getView().showConvertError();
                        } else {
                            getView().showConverted();
                        }


                    }
                });
    }

    public void copyFolder(String idPlaylistToAttach, ArchiveEntry archiveEntry, String folderPath) {

        if (busy) {
            return;
        }
        busy = true;

        if (getView() != null) getView().hideKeyboard();

        // Errors show showCopyFolderError. Success passes the copied entry to the view.
        copyFolderLocal(idPlaylistToAttach, archiveEntry, folderPath)
                .subscribeOn(SchedulerProvider.getInstance().io())
                .observeOn(SchedulerProvider.getInstance().mainThread())
                .subscribe(new BiConsumerSingleObserver<>(new BiConsumer<Boolean, Throwable>() {
                    @Override
                    public void accept(Boolean success, Throwable throwable) throws Exception {
                        busy = false;

                        if (getView() != null)
                            getView().showListEnd();

                        if (throwable != null) {
                            if (getView() != null) getView().showCopyFolderError();
                        } else {
                            if (getView() != null) getView().showFolderCopied(archiveEntry);
                        }
                    }
                }));

    }

    public void copyFile(String idPlaylistToAttach, ArchiveEntry archiveEntry, String folderPath
    ) {
        if (busy) {
            return;
        }
        busy = true;
        if (getView() != null) getView().hideKeyboard();
        // Errors pass the throwable to the view. Success passes the target argument and the entry
        // on to showRenameDialog.
        copyFileLocal(idPlaylistToAttach, archiveEntry, folderPath)
                .subscribeOn(SchedulerProvider.getInstance().io())
                .observeOn(SchedulerProvider.getInstance().mainThread())
                .subscribe((success, throwable) -> {

                    busy = false;

                    if (getView() != null) getView().showListEnd();
                    if (throwable != null) {
                        if (getView() != null) getView().showError(throwable);
                    } else {
                        if (getView() != null) getView().showRenameDialog(idPlaylistToAttach, archiveEntry);
                    }

                });
    }


    public void copyItems(String idPlaylistToAttach, ArrayList<ArchiveEntry> selectedItems, String folderPath) {


        if (busy) {
            return;
        }
        busy = true;
        if (getView() != null) getView().hideKeyboard();

        // Entries of kind TYPE_FOLDER go through copyFileLocal and the others through
        // copyFolderLocal. Failed items are dropped through onErrorResumeNext(empty), so the
        // result list holds one true per successful item and none for failures, unlike moveItems,
        // which records false.
        Observable.fromIterable(selectedItems).flatMap(new Function<ArchiveEntry, Observable<Boolean>>() {
                    @Override
                    public Observable<Boolean> apply(ArchiveEntry item) throws Exception {
                        if (item.getKind() == ArchiveEntry.TYPE_FOLDER) {
                            return copyFileLocal(idPlaylistToAttach, (FileArchiveItem) item, folderPath).toObservable().onErrorResumeNext(Observable.empty());
                        } else {
                            return copyFolderLocal(idPlaylistToAttach, (FileArchiveItem) item, folderPath).toObservable().onErrorResumeNext(Observable.empty());
                        }

                    }
                }).toList()
                .subscribeOn(SchedulerProvider.getInstance().io())
                .observeOn(SchedulerProvider.getInstance().mainThread()).subscribe(new BiConsumerSingleObserver<List<Boolean>>((result, t) -> {

                    busy = false;

                    if (getView() != null) getView().showListEnd();
                    if (t != null) {
                        if (getView() != null) getView().showBatchError(result, t);
                    } else {
                        if (getView() != null) getView().showSelectionStates(result);
                    }

                }));

    }

    /**
     * Creates one folder under either the preferred save folder, when that is non-empty, or a
     * fixed subfolder of the storage directory. A folderName of "/" puts the folder directly under
     * that parent. Otherwise the folder goes in parent/folderName/fullPathC. File.mkdir creates no
     * parent folders, so a missing folderName directory makes it fail and leads to showHelp. An
     * existing folder leads to no callback at all.
     */
    public void createFolder(String folderName, String fullPathC, String folderSavePreference) {
        File fileParent;

        if (folderSavePreference != null && folderSavePreference.length() > 0) {
            fileParent = new File(folderSavePreference);
        } else {
            fileParent = new File(StorageLocator.getInstance().getStorageDirectory(), "Amerigo");
        }

        String filePath = fileParent.getAbsolutePath();

        if (!folderName.equalsIgnoreCase("/")) {
            filePath = filePath.concat("/").concat(folderName).concat("/").concat(fullPathC);
        } else filePath = filePath.concat("/").concat(fullPathC);

        File fileSave = new File(filePath);

        if (!fileSave.exists()) {

            if (fileSave.mkdir()) {

                if (getView() != null) getView().showToast(fullPathC);
            } else {
                if (getView() != null) getView().showHelp();
            }

        }
    }

    public void addItemToNewPlaylist(String idPlaylistToAttach, ArchiveEntry archiveEntry) {
        // The playlist group is looked up by the given value, and the entry's record becomes one
        // track in it. An error shows showPlaylistError, and success hides the loading view.
        addItemsToNewPlaylistSingle(idPlaylistToAttach, (FileMetadataArchive) archiveEntry.getModel())
                .subscribeOn(SchedulerProvider.getInstance().io())
                .observeOn(SchedulerProvider.getInstance().mainThread())
                .subscribe((success, t) -> {

                    if (getView() != null) {

                        if (t != null) {
                            getView().showPlaylistError();
                        } else {
                            getView().hideLoading();
                        }

                    }
                });
    }

    public void addItemsToNewPlaylist(String rootFolderRelativeToDir, ArrayList<ArchiveEntry> selectedItems) {
        // The playlist group is looked up once and a track is created for each selected entry.
        // flatMap does not keep the track results in selection order, so the result list is in the
        // order they arrive. A failure in any step ends the batch with showPlaylistError.
        MediaDownloadHelper.findPlayListGroup(rootFolderRelativeToDir)
                .flatMapObservable(new Function<PlayListGroupEntry, Observable<Boolean>>() {
                    @Override
                    public Observable<Boolean> apply(PlayListGroupEntry entry) {
                        return Observable.fromIterable(selectedItems)
                                .flatMap(item -> MediaDownloadHelper.createTrackFromArchive(((FileArchiveItem) item).getModel(), entry).toObservable());
                    }
                })
                .toList()
                .subscribeOn(SchedulerProvider.getInstance().io())
                .observeOn(SchedulerProvider.getInstance().mainThread())
                .subscribe((result, t) -> {


                    if (getView() != null) {

                        if (t != null) {
                            getView().showPlaylistError();
                            return;
                        }
                        // only the first result is checked
                        Iterator<Boolean> iterator = result.iterator();
                        if (iterator.hasNext() && !iterator.next()) {
                            getView().showPlaylistPartialError();
                        }

                        getView().showDownloadButton();

                    }
                })


        ;
    }

    public void uploadEntry(CloudServiceObject cloudObject, FileArchiveItem item, CloudServiceSession session) {

        if (busy) {
            return;
        }
        busy = true;

        if (getView() != null) getView().hideKeyboard();

        // Success means the upload task was handed off. An error only hides the progress
        // indicator.
        uploadFile(cloudObject, item, session).subscribeOn(SchedulerProvider.getInstance().io())
                .observeOn(SchedulerProvider.getInstance().mainThread())
                .subscribe(new BiConsumer<Boolean, Throwable>() {
                    @Override
                    public void accept(Boolean success, Throwable throwable) throws Exception {
                        busy = false;

                        if (getView() != null) getView().showListEnd();

                        if (throwable != null) {
                            if (getView() != null) getView().hideProgress();
                        } else {
                            if (getView() != null) getView().showUploadStarted();
                        }
                    }
                });
    }

    /**
     * Looks up the playlist group by the given relative folder and creates one track in it from
     * the record. If the lookup fails, no track is created and the error passes on to the
     * subscriber.
     */
    Single<Boolean> addItemsToNewPlaylistSingle(String rootFolderRelativeToDir, FileMetadataArchive fileMetadataArchive) {

        return MediaDownloadHelper.findPlayListGroup(rootFolderRelativeToDir)
                .flatMap(new Function<PlayListGroupEntry, Single<Boolean>>() {
                    @Override
                    public Single<Boolean> apply(PlayListGroupEntry entry) throws Exception {
                        return MediaDownloadHelper.createTrackFromArchive(fileMetadataArchive, entry
                        );
                    }
                });
    }

    /**
     * Deletes one entry through buildDeleteObservable, guarded by busy. An error shows
     * showDeleteFileError. Success passes the deleted item to showItemOptions.
     */
    public void deleteItem(final FileArchiveItem item) {
        if (busy) {
            return;
        }
        busy = true;

        if (getView() != null) getView().hideKeyboard();

        buildDeleteObservable(item).
                subscribeOn(SchedulerProvider.getInstance().io()).observeOn(SchedulerProvider.getInstance().mainThread()).subscribe(new BiConsumerSingleObserver<FileArchiveItem>((deleted, throwable) -> {

            busy = false;

            if (getView() != null) getView().showListEnd();
            if (throwable != null) {
                if (getView() != null) getView().showDeleteFileError();
            } else {
                if (getView() != null) getView().showItemOptions(item);

            }

        }));

    }

}
