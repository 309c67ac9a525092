/*
 * Moves the app's stored data from an older storage location into the app's internal files
 * directory. When the StateCallback side calls onSuccess, runMigration runs on a computation
 * scheduler. It copies every Realm record into a new Realm under
 * getFilesDir()/Amerigo/.RealmArchive and switches the application to it. It then counts and moves
 * the files under TransferUtils.getAmerigoCacheDir() into TransferUtils.getAmerigoFilesDir(), and
 * rewrites the stored paths in archive metadata, playlists, download items, file-browser downloads
 * and upload tasks. Three preference flags, "tdownloader_db_file_moving",
 * "tdownloader_migration_started" and "tdownloader_migration_completed", record how far the run
 * got. Progress and the final result reach the ProgressCallback on the main thread, and onFailure
 * disposes the run.
 */
package it.ixnenex.tdownloader.migrationdatastorage;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Environment;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import it.ixnenex.AppLogger;

import io.reactivex.Completable;
import io.reactivex.Single;
import io.reactivex.disposables.Disposable;

import io.realm.Realm;
import io.realm.RealmConfiguration;

import it.ixnenex.AnalyticsTracker;
import it.ixnenex.CrashReporter;
import it.ixnenex.tdownloader.TDownloadedApplication;
import it.ixnenex.tdownloader.archive.FileMetadataArchiveDao;
import it.ixnenex.tdownloader.bookmarkbrowser.BookmarkRepository;
import it.ixnenex.tdownloader.StorageLocator;
import it.ixnenex.tdownloader.historybrowser.HistoryRepository;
import it.ixnenex.tdownloader.model.BookmarkEntry;
import it.ixnenex.tdownloader.model.FileMetadataArchive;
import it.ixnenex.tdownloader.model.HistoryEntry;
import it.ixnenex.tdownloader.model.PlayListGroupEntry;
import it.ixnenex.tdownloader.model.PlayListTrackEntry;
import it.ixnenex.tdownloader.model.TDownloaderDownloadItem;
import it.ixnenex.tdownloader.playlists.PlayListRepository;
import it.ixnenex.tdownloader.transferfiles.DownloadRepository;
import it.ixnenex.tdownloader.download.DownloadRecord;
import it.ixnenex.tdownloader.download2.PreferenceStore;
import it.ixnenex.tdownloader.download2.SchedulerProvider;
import it.ixnenex.tdownloader.download2.TransferUtils;
import it.ixnenex.auth.session.CloudFileInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import okio.BufferedSink;
import okio.Okio;
import okio.Source;

/**
 * Implements StateCallback, so the owner of the callback starts the migration with onSuccess and
 * cancels it with onFailure.
 */
public class MigrationPresenter implements StateCallback {

    /**
     * Subscription of the running migration, set in onSuccess and disposed in onFailure; it stays
     * null until onSuccess runs.
     */
    private Disposable disposable;
    /**
     * Number of files countItems found, used as the divisor in reportProgress; neither counter is
     * reset, so both keep growing if the same instance runs more than once.
     */
    private int toMoveCount = 0;
    /**
     * Incremented for each file moveFiles handled, whether the rename or copy worked or not, as
     * long as the metadata update did not throw.
     */
    private int movedCount = 0;
    /**
     * May be null; every place that calls the view checks for null first.
     */
    ProgressCallback view;
    private final FileMetadataArchiveDao archiveRepository;
    private PreferenceStore preferences;
    /**
     * Despite its name, only used to log migration analytics events such as start, end, error and
     * lack of space.
     */
    private AnalyticsTracker databaseManager;
    private final PlayListRepository playListRepository;
    private final DownloadRepository transferRepository;
    private final StorageLocator sessionManager;
    private final Context context;
    private final BookmarkRepository bookmarkRepository;
    private final HistoryRepository historyRepository;

    /**
     * Pulls every collaborator from its singleton; the preferences come from the
     * "tdownloader_preference" store, and the context is the application instance.
     */
    public MigrationPresenter(ProgressCallback view) {
        this.view = view;
        this.archiveRepository = FileMetadataArchiveDao.getInstance();
        this.preferences = PreferenceStore.getInstance(TDownloadedApplication.getAppContext(), "tdownloader_preference");
        this.databaseManager = AnalyticsTracker.getInstance(TDownloadedApplication.getAppContext());
        this.playListRepository = PlayListRepository.getInstance();
        this.transferRepository = DownloadRepository.getInstance();
        this.sessionManager = StorageLocator.getInstance();
        this.context = TDownloadedApplication.getInstance();
        this.bookmarkRepository = BookmarkRepository.getInstance();
        this.historyRepository = HistoryRepository.getInstance();
    }

    /**
     * Recursively counts regular files below source, using the same folder filter as moveFiles so
     * toMoveCount matches the files moveFiles will visit. parentPath and parentDestination are
     * only built and passed down; they do not affect the count.
     */
    private void countItems(String source, String parentPath, String parentDestination) {
        File file = new File(source);
        // listFiles returns null when source is not a readable directory, and nothing is counted
        // then.
        File[] listFiles = file.listFiles();
        if (listFiles != null) {
            for (File listFile : listFiles) {
                try {
                    if (listFile.isDirectory()) {
                        String folderName = listFile.getName();
                        // ".m3u8Playlists" starts with a dot, so this check has to come first;
                        // without it the dot filter below would skip that folder, while every
                        // other dot-folder and its contents is left out.
                        if (folderName.startsWith(".m3u8Playlists")) {
                            countItems(source.concat("/").concat(folderName), folderName, parentDestination.concat("/").concat(folderName));
                        } else if (!folderName.startsWith(".")) {
                            countItems(source.concat("/").concat(folderName), folderName, parentDestination.concat("/").concat(folderName));
                        }
                    } else {
                        this.toMoveCount++;
                    }
                } catch (Exception e) {
                    // A failure on one entry is logged and the loop moves on to the next entry.
                    CrashReporter.log("Error in count items to move");
                    CrashReporter.logException(e);
                }
            }
        }
    }

    /**
     * Walks source depth-first and moves each file to the same relative place under
     * parentDestination. It first tries a rename and falls back to an Okio byte copy; after each
     * file it updates the archive record and reports progress.
     */
    private void moveFiles(String source, String parentPath, String parentDestination) {
        // The top call passes an empty parentPath, so the root destination is not created here and
        // is expected to exist; each subfolder call creates its own mirror folder.
        if (parentPath != null && parentPath.length() > 0) {
            File destParentFile = new File(parentDestination);

            if (!destParentFile.exists()) {
                destParentFile.mkdirs();

            }
        }
        File file = new File(source);
        File[] listFiles = file.listFiles();

        if (listFiles != null) {
            for (File listFile : listFiles) {
                try {
                    if (listFile.isDirectory()) {
                        String folderName = listFile.getName();
                        if (folderName.startsWith(".m3u8Playlists")) {
                            moveFiles(source.concat("/").concat(folderName), folderName, parentDestination.concat("/").concat(folderName));
                        } else if (!folderName.startsWith(".")) {
                            AppLogger.debug("move folder with content: " + listFile.getAbsolutePath());
                            moveFiles(source.concat("/").concat(folderName), folderName, parentDestination.concat("/").concat(folderName));
                        }
                    } else {
                        AppLogger.debug("move file: " + listFile.getAbsolutePath() + " from folder: " + file.getAbsolutePath() + " to folder" + parentDestination);
                        String fileName = listFile.getName();

                        // For example, file "song.mp3" in folder "/old/Music" with
                        // parentDestination "/new/Music" gives fromFile "/old/Music/song.mp3" and
                        // toFile "/new/Music/song.mp3".
                        File fromFile = new File(file.getAbsolutePath().concat("/").concat(fileName));
                        File toFile = new File(parentDestination.concat("/").concat(fileName));

                        // renameTo reports failure by returning false instead of throwing, which
                        // typically happens when source and destination are on different
                        // filesystems.
                        if (!fromFile.renameTo(toFile)) {
                            // The copy runs only if the internal files filesystem has more than
                            // 250 MiB free; otherwise only a no-space event is logged and the file
                            // stays where it is.
                            if (hasEnoughFreeSpace()) {
                                File sourceFile = new File(fromFile.getAbsolutePath());
                                File destFile = new File(toFile.getAbsolutePath());

                                // try-with-resources closes both the source and the sink; this
                                // copy path leaves the source file in place.
                                try (Source s = Okio.source(sourceFile);
                                     BufferedSink sink = Okio.buffer(Okio.sink(destFile))) {

                                    sink.writeAll(s);

                                } catch (Exception e) {
                                    CrashReporter.logException(e);
                                    AppLogger.errorWithCause(e, "Error move file in migration");
                                }
                            } else {
                                databaseManager.logNoSpaceLeft();
                            }
                        }
                        // Runs even when both the rename and the copy failed, so the archive
                        // record then points to the destination path anyway.
                        Single<Boolean> metadataOperation = updateArchiveMetadata(file.getAbsolutePath().concat("/").concat(fileName), parentDestination.concat("/").concat(fileName), fileName);

                        // blockingGet waits on the current thread; an error emitted by the Single
                        // is thrown here and reaches the outer catch, so that file is not counted
                        // in movedCount.
                        if (!metadataOperation.blockingGet()) {
                            AppLogger.error("Error move file in migration on repository operation");
                        }
                        this.movedCount++;
                        // Progress is posted after every file, not once per folder.
                        reportProgress(this.toMoveCount, this.movedCount);
                    }
                } catch (Exception e) {
                    CrashReporter.logException(e);
                    AppLogger.errorWithCause(e, "Error move folder/file in migration");
                }
            }
        }
    }

    /**
     * Rewrites the file and HLS paths kept in each playlist track's archive record so that they
     * point below destinationPath. It reads playlists through the repository's default access,
     * which by this point is after the Realm switch.
     */
    private void updatePlayListMetadata(String destinationPath) {
        List<PlayListGroupEntry> playLists = playListRepository.getPlayLists();

        for (PlayListGroupEntry playListGroupEntry : playLists) {
            List<PlayListTrackEntry> trackEntryList = playListGroupEntry.getTrackEntryList();
            for (PlayListTrackEntry trackEntry : trackEntryList) {
                // A new Gson instance is built for every track, only to log the track.
                AppLogger.debug("TRACK: " + new Gson().toJson(trackEntry));
                try {
                    // Only tracks with source type 2 that have an archive record not flagged
                    // isFromExt are rewritten; all other tracks keep their paths.
                    if (trackEntry.getSourceType() == 2 && trackEntry.getFileMetadataArchive() != null
                            && !trackEntry.getFileMetadataArchive().isFromExt()) {
                        // path up to and including "/Amerigo/", replaced by the destination folder
                        String basePath = trackEntry.getFileMetadataArchive().getPathFile().substring(0, trackEntry.getFileMetadataArchive().getPathFile().indexOf("/Amerigo/") + 9);
                        // Example: "/storage/emulated/0/Amerigo/Music/a.mp3" with destinationPath
                        // "/data/files/Amerigo" becomes "/data/files/Amerigo/Music/a.mp3". If
                        // "/Amerigo/" is missing, indexOf gives -1, so only the first 8 characters
                        // are cut; a path shorter than that throws and is caught per track.
                        String filePathRelative = trackEntry.getFileMetadataArchive().getPathFile().substring(basePath.length());
                        String updateFilePath = destinationPath.concat("/").concat(filePathRelative);

                        FileMetadataArchive fileMetadataArchive = trackEntry.getFileMetadataArchive();
                        fileMetadataArchive.setPathFile(updateFilePath);

                        // The HLS playlist path gets the same prefix swap, but only when it is set
                        // and not empty.
                        if (trackEntry.getFileMetadataArchive().getPathToHlsFileM3U8() != null && trackEntry.getFileMetadataArchive().getPathToHlsFileM3U8().length() > 0) {
                            String basePathHLS = trackEntry.getFileMetadataArchive().getPathToHlsFileM3U8().substring(0, trackEntry.getFileMetadataArchive().getPathToHlsFileM3U8().indexOf("/Amerigo/") + 9);
                            String filePathRelativeHLS = trackEntry.getFileMetadataArchive().getPathToHlsFileM3U8().substring(basePathHLS.length());
                            String updateFilePathHLS = destinationPath.concat("/").concat(filePathRelativeHLS);
                            fileMetadataArchive.setPathToHlsFileM3U8(updateFilePathHLS);
                        }

                        // Saves the changed record, since the setters above only changed the
                        // in-memory object.
                        this.archiveRepository.update(fileMetadataArchive);
                    }
                } catch (Exception e) {
                    CrashReporter.log("Error during update metadata playlist track");
                    CrashReporter.logException(e);
                }
            }
        }
    }

    /**
     * Copies the Realm data into a new Realm in the internal files directory and makes the
     * application use it. The data is read through the configuration getRealm(true) returns; the
     * old file picked below is used only in the crash log.
     */
    private Completable moveRealmDatabase() {
        return Completable.fromAction(() -> {
            File oldRealmFile = null;

            try {
                File oldFolder = new File(Environment.getExternalStorageDirectory(),
                        "Amerigo");

                File folderRealm = new File(oldFolder.getAbsolutePath(), ".RealmArchive");
                File oldFileRealm = new File(folderRealm, "realm_archive");
                File oldFileRealmInt = new File(folderRealm, "realm_archive_new");

                File oldFolderExt = new File(TDownloadedApplication.getAppContext().getExternalFilesDir(null),
                        "Amerigo");
                File folderRealmOldExt = new File(oldFolderExt.getAbsolutePath(), ".RealmArchive");
                File oldRealmFileExt = new File(folderRealmOldExt, "realm_archive");

                File oldFolderNew = new File(TDownloadedApplication.getAppContext().getFilesDir(),
                        "Amerigo");

                File newFolder = new File(oldFolderNew.getAbsolutePath(), ".RealmArchive");
                File newRealmFile = new File(newFolder.getAbsolutePath(), "realm_archive");

                // Creates getFilesDir()/Amerigo/.RealmArchive up front; newDatabaseFolderVersion
                // below is the same path, so the new Realm directory already exists when it is
                // opened.
                if (!newFolder.exists()) {
                    AppLogger.debug("folder created: " + newFolder.mkdirs());
                }

                // Chooses which old file to report: the app-specific external copy first, then
                // "realm_archive_new", then "realm_archive" under external storage.
                if (oldRealmFileExt.exists()) {
                    oldRealmFile = oldRealmFileExt;
                } else if (oldFileRealmInt.exists()) {
                    oldRealmFile = oldFileRealmInt;
                } else {
                    oldRealmFile = oldFileRealm;
                }

                File newFolderVersion = new File(TDownloadedApplication.getAppContext().getFilesDir(),
                        "Amerigo");

                File newDatabaseFolderVersion = new File(newFolderVersion.getAbsolutePath(), ".RealmArchive");

                RealmConfiguration.Builder builder = new RealmConfiguration.Builder();
                builder.directory(newDatabaseFolderVersion);
                builder.name("realm_archive");
                // The new Realm is opened at schema version 6, and no migration is set on this
                // builder.
                builder.schemaVersion(6L);

                RealmConfiguration newRealm = builder.build();

                RealmConfiguration fromConfiguraton = TDownloadedApplication.getInstance().getRealm(true);

                AppLogger.debug("START MIGRATION CONTENT REALM");
                migrateRealmData(fromConfiguraton, newRealm); //copy data to new realm
                AppLogger.debug("END MIGRATION CONTENT REALM");

                // From here the application hands out the new configuration; the moving flag is
                // cleared right after, on success.
                TDownloadedApplication.getInstance().setRealm(newRealm); //set new realm

                //move file in realm operation finished
                preferences.put("tdownloader_db_file_moving", false);

                AnalyticsTracker nalyticsTracker = AnalyticsTracker.getInstance(context);
                nalyticsTracker.logUpdateRealmAfterMove();

            } catch (Exception e) {
                CrashReporter.log("realm file choose with error happens : " + (oldRealmFile != null ? oldRealmFile.getAbsolutePath() : null));
                CrashReporter.log("Error move realm file into internal storage getfilesdir in start migration");
                CrashReporter.logException(e);
                preferences.put("tdownloader_db_file_moving", false);
                AppLogger.error("ERROR MOVE FILE REALM IN MIGRATION INTERNAL STORAGE " + e.getMessage());
                throw new Exception("realm move error: " + e.getMessage());
            }
        });
    }

    /**
     * Points the stored download records at the new location. A record whose URL already contains
     * the package name is skipped; any other record gets the files/.Downloads URL and its final
     * path rebased.
     */
    private void updateFileBrowserDownloads(String destinationPath) {
        List<DownloadRecord> files = transferRepository.getAllModels().blockingGet();

        for (DownloadRecord item : files) {
            try {
                AppLogger.debug("ITEM: " + new Gson().toJson(item));
                if (!item.getUrl().toLowerCase().contains(TDownloadedApplication.getInstance().getPackageName())) {
                    String newUrl = TDownloadedApplication.getInstance().getFilesDir().getAbsolutePath().concat("/").concat(".Downloads");
                    item.setUrl(newUrl);

                    // Records without an item to download go no further, so their final path and
                    // state are not changed.
                    if (item.getItemToDownload() == null) {
                        continue;
                    }

                    String pathToBePlayed = item.getItemToDownload().getFinalPath();
                    // Same effect as substring(indexOf("/Amerigo/") + 9). For example,
                    // "/sdcard/Amerigo/Video/x.mp4" keeps "Video/x.mp4", which is then placed
                    // under destinationPath.
                    String remainingPath = pathToBePlayed.substring(pathToBePlayed.substring(0, pathToBePlayed.indexOf("/Amerigo/") + 9).length());
                    pathToBePlayed = destinationPath.concat("/").concat(remainingPath);


                    item.getItemToDownload().setFinalPath(pathToBePlayed);

                    // A record in state 5 keeps its state and byte offset; any other state becomes
                    // 7 with lastByteDownload reset to 0.
                    if (item.getState() != 5) {
                        item.setState(7);
                        item.setLastByteDownload(0L);
                    }

                    transferRepository.saveModel(item);
                }
            } catch (Exception e) {
                CrashReporter.log("Error while handle transfer file browser download");
                CrashReporter.logException(e);
            }
        }
    }

    /**
     * Does the same rebase for download items, matching on getOpPackageName against the lowercased
     * directory path, and updates the directory path, the file path and the destination path.
     */
    private void updateDownloadItems(String destinationPath) {

        List<TDownloaderDownloadItem> files = transferRepository.getAllItems().blockingGet();

        for (TDownloaderDownloadItem item : files) {
            try {
                if (!item.getDirectoryPath().toLowerCase().contains(TDownloadedApplication.getInstance().getOpPackageName())) {
                    String newDirectoryPath = TDownloadedApplication.getInstance().getFilesDir().getAbsolutePath().concat("/").concat(".Downloads");
                    String currentDestination = item.getDestinationPath();
                    String currentDirPath = item.getDirectoryPath();

                    if (item.getItemToDownload() == null) {
                        continue;
                    }

                    String currentFilePath = item.getItemToDownload().getPath();
                    // Both the directory path and the file path drop everything up to and
                    // including "/Amerigo/". For example, dir "/sdcard/Amerigo/Video" with
                    // destinationPath "/data/files/Amerigo" becomes "/data/files/Amerigo/Video".
                    String remainingDirPath = currentDirPath.substring(currentDirPath.substring(0, currentDirPath.indexOf("/Amerigo/") + 9).length());
                    String fullDirPath = destinationPath.concat("/").concat(remainingDirPath);
                    String remainingFilePath = currentFilePath.substring(currentFilePath.substring(0, currentFilePath.indexOf("/Amerigo/") + 9).length());
                    String fullFilePath = destinationPath.concat("/").concat(remainingFilePath);

                    // The destination path is replaced with files/.Downloads only when the item
                    // already had a non-empty one.
                    if (currentDestination != null && currentDestination.length() > 0) {
                        item.setDestinationPath(newDirectoryPath);
                    }

                    item.setDirectoryPath(fullDirPath);
                    item.getItemToDownload().setPath(fullFilePath);


                    if (item.getState() != 5) {
                        item.setState(7);
                        item.setLastByteDownload(0L);
                    }

                    // blockingGet waits for the save; its result is used only for the debug log.
                    TDownloaderDownloadItem result = transferRepository.saveItem(item).blockingGet();
                    AppLogger.debug("ITEM UPDATED:" + new Gson().toJson(result));
                }
            } catch (Exception e) {
                CrashReporter.log("Error while handle transfer file download");
                CrashReporter.logException(e);
            }
        }
    }

    /**
     * Rewrites the upload task list that is stored as JSON in preferences. A missing preference
     * leaves everything unchanged, and a parse failure is logged without writing anything back.
     */
    private void updateUploadTasks(String destinationPath) {
        try {
            String filesStringUp = preferences.get("user.preference.upload.tasks", String.class);

            if (filesStringUp != null) {
                Gson gson = new Gson();

                ArrayList<CloudFileInfo> files = gson.fromJson(filesStringUp, new TypeToken<ArrayList<CloudFileInfo>>() {
                }.getType());

                for (CloudFileInfo file : files) {
                    try {
                        // Tasks whose parent id already contains the package name are left as they
                        // are.
                        if (!file.getParentId().toLowerCase().contains(TDownloadedApplication.getInstance().getPackageName())) {

                            // Size is changed before the parent id is parsed, so a task whose path
                            // parsing throws still keeps the new size 11 and modifiedTime 0 when
                            // the list is saved.
                            if (file.getSize() != 5) {
                                file.setSize(11);
                                file.setModifiedTime(0L);
                            }

                            String destination = file.getParentId();
                            String remainingPath = destination.substring(destination.substring(0, destination.indexOf("/Amerigo/") + 9).length());

                            destination = destinationPath.concat("/").concat(remainingPath);
                            file.setParentId(destination);
                        }

                    } catch (Exception e) {
                        CrashReporter.log("Error while handle transfer file upload");
                        CrashReporter.logException(e);
                    }
                }

                // The whole list is written back, both the rewritten tasks and the untouched ones.
                String jsonResult = new Gson().toJson(files, new TypeToken<ArrayList<CloudFileInfo>>() {
                }.getType());
                preferences.put("user.preference.upload.tasks", jsonResult);
            }
        } catch (Exception err) {
            CrashReporter.logException(err);
        }
    }

    /**
     * Checks the filesystem holding getFilesDir(), which is the migration target, and needs more
     * than 250 * 1024 * 1024 = 262,144,000 bytes free. That product still fits in an int.
     */
    private boolean hasEnoughFreeSpace() {
        File externalDatabasesFile = new File(context.getFilesDir().getAbsoluteFile().toString());
        long availableFreeSpace = externalDatabasesFile.getFreeSpace();

        return availableFreeSpace > 250 * 1024 * 1024;
    }

    /**
     * Copies, in this order, archive metadata, playlists with their tracks, download items,
     * download records, bookmarks and history from one Realm configuration to another.
     */
    @SuppressLint("CheckResult")
    private void migrateRealmData(RealmConfiguration fromRealmConfig, RealmConfiguration toRealmConfig) {
        List<FileMetadataArchive> metadataArchiveList = this.archiveRepository.findAll(fromRealmConfig);
        // This loop has no try, so one failing archive save aborts moveRealmDatabase and so the
        // whole migration; every later loop only logs failures and keeps going.
        for (int i = 0; i < metadataArchiveList.size(); i++) {
            this.archiveRepository.saveWithRealm(metadataArchiveList.get(i), toRealmConfig);
        }

        List<PlayListGroupEntry> playLists = this.playListRepository.getPlayLists(fromRealmConfig);
        for (int i = 0; i < playLists.size(); i++) {
            try {
                String playListName = playLists.get(i).getNamePlayList();
                // Playlists are recreated by name and tracks are added to the new id. If
                // createPlayList throws, that playlist and all its tracks are skipped, and a
                // failing addTrack drops the rest of that playlist's tracks.
                PlayListGroupEntry newPlayList = this.playListRepository.createPlayList(playListName, toRealmConfig);

                for (int j = 0; j < playLists.get(i).getTrackEntryList().size(); j++) {
                    PlayListTrackEntry track = playLists.get(i).getTrackEntryList().get(j);
                    this.playListRepository.addTrack(newPlayList.getId(), track, toRealmConfig);
                }
            } catch (Exception err) {
                CrashReporter.logException(err);
            }
        }

        List<TDownloaderDownloadItem> downloads = this.transferRepository.getAllItemsWithConfig(fromRealmConfig).blockingGet();
        for (int i = 0; i < downloads.size(); i++) {
            try {
                // The saved copy is not used; blockingGet only makes each save finish before the
                // next one starts.
                TDownloaderDownloadItem save = this.transferRepository.saveItemWithConfig(downloads.get(i), toRealmConfig).blockingGet();
            } catch (Exception err) {
                CrashReporter.logException(err);
            }
        }

        List<DownloadRecord> downloadRecords = this.transferRepository.getAllModelsWithConfig(fromRealmConfig).blockingGet();
        for (int i = 0; i < downloadRecords.size(); i++) {
            try {
                DownloadRecord save = this.transferRepository.saveModelWithConfig(downloadRecords.get(i), toRealmConfig).blockingGet();
            } catch (Exception err) {
                CrashReporter.logException(err);
            }
        }

        List<BookmarkEntry> bookmarksInRealm = this.bookmarkRepository.getBookmarksInRealm(fromRealmConfig).blockingGet();
        for (int i = 0; i < bookmarksInRealm.size(); i++) {
            try {
                // Only the title and URL of each bookmark are carried over.
                this.bookmarkRepository.saveBookmarkInRealm(bookmarksInRealm.get(i).getTitle(), bookmarksInRealm.get(i).getUrl(), toRealmConfig).blockingGet();
            } catch (Exception err) {
                CrashReporter.logException(err);
            }
        }

        List<HistoryEntry> historyEntries = this.historyRepository.queryAllEntries(fromRealmConfig).blockingGet();
        for (int i = 0; i<historyEntries.size(); i++) {
            try {
                // blockingAwait throws any save error, which the catch here logs.
                this.historyRepository.saveEntry(historyEntries.get(i), toRealmConfig).blockingAwait();
            } catch (Exception err) {
                CrashReporter.logException(err);
            }
        }
    }

    /**
     * Runs every step in order on the subscribing thread and succeeds with true, or fails with the
     * first error that the inner steps did not catch themselves.
     */
    private Single<Boolean> runMigration() {
        return Single.create(emitter -> {
            try {
                //close current realm
                preferences.put("tdownloader_db_file_moving", false);
                Realm.getInstance(TDownloadedApplication.getInstance().getRealm()).close();

                //move realm to new local storage
                preferences.put("tdownloader_db_file_moving", true);
                preferences.put("tdownloader_migration_started", true);

                databaseManager.logMigrationStorageStart();
                // Completable.blockingGet waits for the copy and returns its error, or null on
                // success.
                Throwable err = moveRealmDatabase().blockingGet();

                if (err != null) {
                    throw new Exception(err);
                }

                String oldPath = TransferUtils.getAmerigoCacheDir();
                String newPath = TransferUtils.getAmerigoFilesDir();

                // countItems has to run before moveFiles so that toMoveCount is set before the
                // first percentage is computed.
                countItems(oldPath, "", newPath);
                moveFiles(oldPath, "", newPath);
                // The path rewrites run after the files have moved; an exception escaping one of
                // them, such as a failing repository read, fails the whole run even though the
                // files are already moved.
                updatePlayListMetadata(newPath);
                updateDownloadItems(newPath);
                updateFileBrowserDownloads(newPath);
                updateUploadTasks(newPath);

                preferences.put("tdownloader_migration_started", false);
                // The completed flag and enableInternalStorage are only reached when every step
                // above returned normally.
                preferences.put("tdownloader_migration_completed", true);
                databaseManager.logMigrationStorageEnd();
                sessionManager.enableInternalStorage();

                emitter.onSuccess(true);

            } catch (Exception err) {
                AppLogger.error("Error overall migration operation not catched inside inner tasks" + err.getMessage());
                CrashReporter.log("Error overall migration operation not catched inside inner tasks");
                CrashReporter.logException(err);

                // On failure only the started flag is cleared; the completed flag stays unset.
                preferences.put("tdownloader_migration_started", false);
                databaseManager.logMigrationStorageError();
                emitter.onError(err);
            }
        });
    }

    /**
     * Posts an integer percentage to the view on the main-thread scheduler without waiting for it.
     * For example, 3 moved out of 8 gives 300 / 8 = 37. A countToMove of 0 throws
     * ArithmeticException, which onErrorComplete swallows, so no update is sent.
     */
    private void reportProgress(int countToMove, int moved) {
        Completable.fromAction(() -> {
            int percentage = (moved * 100) / countToMove;
            AppLogger.debug("Percentage file move: " + percentage + "toMove: " + countToMove + ", moved: " + moved);

            if (this.view != null) {
                this.view.onProgress(percentage);
            }
        }).onErrorComplete().subscribeOn(SchedulerProvider.getInstance().mainThreadScheduler()).observeOn(SchedulerProvider.getInstance().mainThreadScheduler()).subscribe();
    }

    /**
     * Finds the archive record by its old path and points it at the new one; its HLS path is
     * rebuilt from the files dir plus the part starting at ".m3u8Playlists". A missing record
     * still succeeds with true.
     */
    private Single<Boolean> updateArchiveMetadata(String pathSource, String pathDestination, String fileName) {
        return Single.create(emitter -> {
            try {
                AppLogger.debug("FILE PATH TO FIND:" + pathSource);
                FileMetadataArchive fileMetadataArchive = this.archiveRepository.findByPath(pathSource);
                if (fileMetadataArchive != null) {
                    fileMetadataArchive.setPathFile(pathDestination);
                    if (fileMetadataArchive.getPathToHlsFileM3U8() != null && fileMetadataArchive.getPathToHlsFileM3U8().length() > 0) {
                        String basePathHLS = TransferUtils.getAmerigoFilesDir();

                        // Example: ".../Amerigo/.m3u8Playlists/s1/index.m3u8" becomes
                        // getAmerigoFilesDir() + "/.m3u8Playlists/s1/index.m3u8". If the marker is
                        // missing, substring(-1) throws, the catch emits the error, and moveFiles
                        // logs it.
                        String playListPathRelative = fileMetadataArchive.getPathToHlsFileM3U8().substring(fileMetadataArchive.getPathToHlsFileM3U8().indexOf(".m3u8Playlists"));
                        String updateFilePathHLS = basePathHLS.concat("/").concat(playListPathRelative);
                        fileMetadataArchive.setPathToHlsFileM3U8(updateFilePathHLS);
                    }

                    this.archiveRepository.update(fileMetadataArchive);

                    emitter.onSuccess(true);
                }

                // When a record was found, onSuccess has already been called above; Single.create
                // ignores this second call.
                emitter.onSuccess(true);
            } catch (Exception e) {
                CrashReporter.logException(e);

                AppLogger.errorWithCause(e, "Error update metadata file in migration");
                emitter.onError(e);
            }
        });
    }

    /**
     * Starts the migration off the main thread and delivers the result on the main thread. The
     * view hears onStarted before the run, onCompleted when it returns true, onError when it
     * fails.
     */
    @Override
    public void onSuccess() {
        AppLogger.debug("START MIGRATION PROCESS PRESENTER");
        if (this.view != null) {
            this.view.onStarted();
        }

        // Stored so onFailure can dispose it; after disposal no result reaches the view.
        this.disposable = runMigration()
                .subscribeOn(SchedulerProvider.getInstance().computationScheduler())
                .observeOn(SchedulerProvider.getInstance().mainThreadScheduler())
                .subscribe((isSuccess, throwable) -> {
                    // the result is null when the migration ended with an error
                    if (Boolean.TRUE.equals(isSuccess)) {
                        if (this.view != null) {
                            this.view.onCompleted();
                        }
                    } else {
                        if (throwable != null) {
                            CrashReporter.log("Error catched in subscription to show error in view");
                            CrashReporter.logException(throwable);
                        }
                        if (this.view != null) {
                            this.view.onError();
                        }
                    }
                });
    }

    /**
     * Does nothing before onSuccess has run or after the subscription is already disposed.
     */
    @Override
    public void onFailure() {
        if (this.disposable != null && !this.disposable.isDisposed()) {
            this.disposable.dispose();
        }
    }
}
