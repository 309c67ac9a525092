/*
 * Reads and writes FileMetadataArchive records in the application's Realm database, looking them
 * up by file path, uuid, name, folder, extension or HLS playlist path. Each method opens its own
 * Realm instance, runs one query or transaction, and closes the instance in a finally block, so
 * callers never hold an open Realm. Lookups return detached copies made with copyFromRealm, which
 * stay usable after the instance closes. Failures go to the crash reporter and become false, null,
 * an empty list or zero instead of propagating. The folder-wide delete and rename match a folder
 * and its subfolders by relative path, then check the absolute root before touching a record.
 */
package it.ixnenex.tdownloader.archive;

import io.realm.Case;
import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmQuery;
import io.realm.RealmResults;
import io.realm.exceptions.RealmError;

import it.ixnenex.CrashReporter;
import it.ixnenex.tdownloader.TDownloadedApplication;
import it.ixnenex.tdownloader.model.FileMetadataArchive;
import it.ixnenex.tdownloader.download2.FileNameUtils;

import java.util.ArrayList;
import java.util.List;

public class FileMetadataArchiveDao {

    /**
     * Holds the shared instance. It is created lazily by getInstance and never reset.
     */
    private static FileMetadataArchiveDao instance;

    /**
     * On the first call this creates the instance and stores it. Later calls return the stored
     * instance.
     */
    public static FileMetadataArchiveDao getInstance() {
        FileMetadataArchiveDao tmp = instance;
        if (tmp == null) {
            tmp = new FileMetadataArchiveDao();
            instance = tmp;
        }
        return tmp;
    }

    /**
     * Adds a trailing slash unless one is already there: "Music" becomes "Music/", and "Music/"
     * stays as it is. The prefix queries use it so that "Music" matches "Music/Rock" but not a
     * sibling such as "Musical".
     */
    private static String folderPrefix(String pathFolder) {
        return pathFolder.endsWith("/") ? pathFolder : pathFolder + "/";
    }

    /**
     * Deletes the single record whose pathFile equals the given archive's path, case-sensitively.
     * It returns true on success and false on any failure.
     */
    public Boolean deleteArchive(final FileMetadataArchive archive) {
        boolean ok = true;

        Realm realm = null;
        try {
            // Every call opens an instance with the application's configuration. The finally block
            // must close it, or the instance stays open on this thread.
            realm = Realm.getInstance(TDownloadedApplication.getInstance().getRealm());
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm bgRealm) {
                    RealmQuery<FileMetadataArchive> query = bgRealm.where(FileMetadataArchive.class);
                    query.equalTo("pathFile", archive.getPathFile());
                    // If no record has this path, findFirst returns null and the next line throws.
                    // Realm cancels the transaction, and the catch reports false.
                    FileMetadataArchive res = query.findFirst();
                    res.deleteFromRealm();
                }
            });
        } catch (RealmError | Exception e) {
            CrashReporter.logException(e);
            e.printStackTrace();
            ok = false;
        } finally {
            // The instance is null when getInstance itself threw, and then there is nothing to
            // close.
            if (realm != null) {
                try {
                    realm.close();
                } catch (RealmError e) {
                    CrashReporter.logException(e);
                    e.printStackTrace();
                }
            }
        }

        return ok;
    }

    /**
     * Deletes every record stored in the given folder or any of its subfolders under the same
     * absolute root. It returns false if anything in the transaction throws, in which case nothing
     * is deleted.
     */
    public Boolean deleteArchivesInFolder(final String pathToFolderRelativeToRoot, final String pathToFolderAbsolute) {

        boolean ok = true;
        Realm realm = null;
        try {
            realm = Realm.getInstance(TDownloadedApplication.getInstance().getRealm());
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm bgRealm) {
                    RealmQuery<FileMetadataArchive> query = bgRealm.where(FileMetadataArchive.class);
                    // The equality test catches files directly in the folder. The prefix test,
                    // ignoring case, catches every deeper subfolder.
                    query.equalTo("pathFolderRelativeToRoot", pathToFolderRelativeToRoot, Case.INSENSITIVE);
                    query.or();
                    query.beginsWith("pathFolderRelativeToRoot", folderPrefix(pathToFolderRelativeToRoot), Case.INSENSITIVE);
                    RealmResults<FileMetadataArchive> results = query.findAll();
                    for (FileMetadataArchive archive : results) {

                        // Takes the absolute root of each record: the part of its pathFile before
                        // the last occurrence of the relative folder. For example, with relative
                        // folder "Music", "/sd/Root/Music/Rock/a.mp3" gives "/sd/Root/". If the
                        // relative folder does not occur with the same case, lastIndexOf returns
                        // -1, substring throws, and the whole transaction is cancelled.
                        String pathToFolderToDelete = archive.getPathFile().substring(0, archive.getPathFile().lastIndexOf(pathToFolderRelativeToRoot));
                        // Applies the same cut to the absolute folder path, so "/sd/Root/Music"
                        // also gives "/sd/Root/". A folder with the same relative path under a
                        // different root then fails the comparison and is kept.
                        String pathToCompareWith = pathToFolderAbsolute.substring(0, pathToFolderAbsolute.lastIndexOf(pathToFolderRelativeToRoot));
                        if (pathToFolderToDelete.equalsIgnoreCase(pathToCompareWith)) {
                            archive.deleteFromRealm();
                        }
                    }
                }
            });
        } catch (RealmError | Exception e) {
            CrashReporter.logException(e);
            e.printStackTrace();
            ok = false;
        } finally {
            if (realm != null) {
                try {
                    realm.close();
                } catch (RealmError e) {
                    CrashReporter.logException(e);
                    e.printStackTrace();
                }
            }
        }


        return ok;
    }

    /**
     * Finds one record by exact, case-sensitive file name and relative folder. It returns a
     * detached copy, or null when nothing matches or an error occurs.
     */
    public FileMetadataArchive findByNameAndFolder(String nameFile, String pathFolderRelativeToRoot) {
        FileMetadataArchive res = null;

        Realm realm = null;
        try {
            realm = Realm.getInstance(TDownloadedApplication.getInstance().getRealm());
            // Refreshing moves this instance to the latest committed version, so records that
            // other threads have just written are visible to the query.
            realm.refresh();

            RealmQuery<FileMetadataArchive> query = realm.where(FileMetadataArchive.class);
            query.equalTo("nameFile", nameFile);
            query.equalTo("pathFolderRelativeToRoot", pathFolderRelativeToRoot);
            FileMetadataArchive iR = query.findFirst();
            if (iR != null) {
                res = realm.copyFromRealm(iR);
            }
        } catch (RealmError | Exception e) {
            CrashReporter.logException(e);
            e.printStackTrace();
        } finally {
            if (realm != null) {
                try {
                    realm.close();
                } catch (RealmError e) {
                    CrashReporter.logException(e);
                    e.printStackTrace();
                }
            }
        }

        return res;
    }

    /**
     * Exact, case-sensitive lookup by full file path. Unlike the name and uuid lookups, it queries
     * without refreshing first. It returns a detached copy or null.
     */
    public FileMetadataArchive findByPath(String pathFile) {
        FileMetadataArchive res = null;

        Realm realm = null;
        try {
            realm = Realm.getInstance(TDownloadedApplication.getInstance().getRealm());
            RealmQuery<FileMetadataArchive> query = realm.where(FileMetadataArchive.class);
            query.equalTo("pathFile", pathFile);
            FileMetadataArchive iR = query.findFirst();
            if (iR != null) {
                res = realm.copyFromRealm(iR);
            }
        } catch (RealmError | Exception e) {
            CrashReporter.logException(e);
            e.printStackTrace();
        } finally {
            if (realm != null) {
                try {
                    realm.close();
                } catch (RealmError e) {
                    CrashReporter.logException(e);
                    e.printStackTrace();
                }
            }
        }

        return res;
    }

    /**
     * Looks up one record by uuidFile after a refresh. It returns a detached copy, or null when
     * nothing matches or on error.
     */
    public FileMetadataArchive findByUuid(String uuid) {
        FileMetadataArchive res = null;

        Realm realm = null;
        try {
            realm = Realm.getInstance(TDownloadedApplication.getInstance().getRealm());
            realm.refresh();
            RealmQuery<FileMetadataArchive> query = realm.where(FileMetadataArchive.class);
            query.equalTo("uuidFile", uuid);
            FileMetadataArchive iR = query.findFirst();
            if (iR != null) {
                res = realm.copyFromRealm(iR);
            }
        } catch (RealmError | Exception e) {
            CrashReporter.logException(e);
            e.printStackTrace();
        } finally {
            if (realm != null) {
                try {
                    realm.close();
                } catch (RealmError e) {
                    CrashReporter.logException(e);
                    e.printStackTrace();
                }
            }
        }

        return res;
    }

    /**
     * Returns copies of every record whose extension is in the media extension list, using Realm's
     * in(), which compares case-sensitively here. Any failure ends the loop, so the caller gets
     * the copies made so far, or an empty list.
     */
    public List<FileMetadataArchive> findAllMedia() {
        List<FileMetadataArchive> result = new ArrayList<>();

        Realm realm = null;
        try {
            realm = Realm.getInstance(TDownloadedApplication.getInstance().getRealm());
            String[] extensionList_ToFind = FileNameUtils.getMediaExtensions();

            RealmQuery<FileMetadataArchive> query = realm.where(FileMetadataArchive.class);
            query.in("extensionFile", extensionList_ToFind);

            RealmResults<FileMetadataArchive> events = query.findAll();
            for (FileMetadataArchive iR : events) {
                FileMetadataArchive item = realm.copyFromRealm(iR);
                result.add(item);
            }
        } catch (RealmError | Exception e) {
            CrashReporter.logException(e);
            e.printStackTrace();
        } finally {
            if (realm != null) {
                try {
                    realm.close();
                } catch (RealmError e) {
                    CrashReporter.logException(e);
                    e.printStackTrace();
                }
            }
        }

        return result;
    }

    /**
     * Matches the extension as a whole string while ignoring case, so "MP3" finds records stored
     * as "mp3" but "mp" finds none. It returns detached copies.
     */
    public List<FileMetadataArchive> findByExtension(String extensionFile) {
        List<FileMetadataArchive> result = new ArrayList<>();

        Realm realm = null;
        try {
            realm = Realm.getInstance(TDownloadedApplication.getInstance().getRealm());
            RealmQuery<FileMetadataArchive> query = realm.where(FileMetadataArchive.class);
            query.equalTo("extensionFile", extensionFile, Case.INSENSITIVE);
            RealmResults<FileMetadataArchive> events = query.findAll();
            for (FileMetadataArchive iR : events) {
                FileMetadataArchive item = realm.copyFromRealm(iR);
                result.add(item);
            }
        } catch (RealmError | Exception e) {
            CrashReporter.logException(e);
            e.printStackTrace();
        } finally {
            if (realm != null) {
                try {
                    realm.close();
                } catch (RealmError e) {
                    CrashReporter.logException(e);
                    e.printStackTrace();
                }
            }
        }

        return result;
    }

    /**
     * Searches by substring in either the file name or the extension, ignoring case. For example,
     * "mp" matches "map.txt" by name and any "mp3" file by extension.
     */
    public List<FileMetadataArchive> findByName(String filterPerName) {
        List<FileMetadataArchive> result = new ArrayList<>();

        Realm realm = null;
        try {
            realm = Realm.getInstance(TDownloadedApplication.getInstance().getRealm());
            RealmQuery<FileMetadataArchive> query = realm.where(FileMetadataArchive.class);
            query.contains("nameFile", filterPerName, Case.INSENSITIVE);
            query.or();
            query.contains("extensionFile", filterPerName, Case.INSENSITIVE);
            RealmResults<FileMetadataArchive> events = query.findAll();
            for (FileMetadataArchive iR : events) {
                FileMetadataArchive item = realm.copyFromRealm(iR);
                result.add(item);
            }
        } catch (RealmError | Exception e) {
            CrashReporter.logException(e);
            e.printStackTrace();
        } finally {
            if (realm != null) {
                try {
                    realm.close();
                } catch (RealmError e) {
                    CrashReporter.logException(e);
                    e.printStackTrace();
                }
            }
        }

        return result;
    }

    /**
     * Loads detached copies of every record, all held in memory at once. A null config reads the
     * application's default Realm, while a non-null one reads whatever Realm that configuration
     * describes.
     */
    public List<FileMetadataArchive> findAll(RealmConfiguration config) {
        List<FileMetadataArchive> result = new ArrayList<>();

        Realm realm = null;
        try {

            if (config == null) {
                realm = Realm.getInstance(TDownloadedApplication.getInstance().getRealm());
            } else {
                realm = Realm.getInstance(config);
            }
            RealmQuery<FileMetadataArchive> query = realm.where(FileMetadataArchive.class);
            RealmResults<FileMetadataArchive> events = query.findAll();
            for (FileMetadataArchive iR : events) {
                FileMetadataArchive item = realm.copyFromRealm(iR);
                result.add(item);
            }
        } catch (RealmError | Exception e) {
            CrashReporter.logException(e);
            e.printStackTrace();
        } finally {
            if (realm != null) {
                try {
                    realm.close();
                } catch (RealmError e) {
                    CrashReporter.logException(e);
                    e.printStackTrace();
                }
            }
        }

        return result;
    }


    /**
     * Counts records whose HLS playlist path equals the given record's, ignoring case. The count
     * includes the given record itself if it is stored. It returns 0 on any error, including a
     * null argument.
     */
    public int countByHlsFile(FileMetadataArchive fromDB) {
        int result = 0;

        Realm realm = null;
        try {
            realm = Realm.getInstance(TDownloadedApplication.getInstance().getRealm());
            RealmQuery<FileMetadataArchive> query = realm.where(FileMetadataArchive.class);
            query.equalTo("pathToHlsFileM3U8", fromDB.getPathToHlsFileM3U8(), Case.INSENSITIVE);
            RealmResults<FileMetadataArchive> datas = query.findAll();
            result = datas.size();
        } catch (RealmError | Exception e) {
            CrashReporter.logException(e);
            e.printStackTrace();
        } finally {
            if (realm != null) {
                try {
                    realm.close();
                } catch (RealmError e) {
                    CrashReporter.logException(e);
                    e.printStackTrace();
                }
            }
        }

        return result;
    }

    /**
     * Returns copies of records directly in this folder, matched exactly and case-sensitively.
     * Unlike the folder-wide delete and rename, subfolders are not included.
     */
    public List<FileMetadataArchive> findByFolder(String pathFolderRelativeToRoot) {
        List<FileMetadataArchive> result = new ArrayList<>();

        Realm realm = null;
        try {
            realm = Realm.getInstance(TDownloadedApplication.getInstance().getRealm());
            realm.refresh();
            RealmQuery<FileMetadataArchive> query = realm.where(FileMetadataArchive.class);
            query.equalTo("pathFolderRelativeToRoot", pathFolderRelativeToRoot);
            RealmResults<FileMetadataArchive> datas = query.findAll();
            for (FileMetadataArchive fromDB : datas) {
                FileMetadataArchive iR = realm.copyFromRealm(fromDB);
                result.add(iR);
            }
        } catch (RealmError | Exception e) {
            CrashReporter.logException(e);
            e.printStackTrace();
        } finally {
            if (realm != null) {
                try {
                    realm.close();
                } catch (RealmError e) {
                    CrashReporter.logException(e);
                    e.printStackTrace();
                }
            }
        }

        return result;
    }

    /**
     * Writes to the application's default Realm by passing a null configuration.
     */
    public boolean save(FileMetadataArchive fileMetadataArchive) {
        return saveWithRealm(fileMetadataArchive, null);
    }

    /**
     * copyToRealmOrUpdate inserts the object, or overwrites the stored record that shares its
     * primary key. The caller's object stays unmanaged. A null config selects the application's
     * default Realm.
     */
    public boolean saveWithRealm(final FileMetadataArchive fileMetadataArchive, RealmConfiguration config) {
        boolean ok = true;

        Realm realm = null;
        try {
            if (config == null) {
                realm = Realm.getInstance(TDownloadedApplication.getInstance().getRealm());
            } else {
                realm = Realm.getInstance(config);
            }
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm bgRealm) {
                    bgRealm.copyToRealmOrUpdate(fileMetadataArchive);
                }
            });
        } catch (RealmError | Exception e) {
            CrashReporter.logException(e);
            e.printStackTrace();
            ok = false;
        } finally {
            if (realm != null) {
                try {
                    realm.close();
                } catch (RealmError e) {
                    CrashReporter.logException(e);
                    e.printStackTrace();
                }
            }
        }

        return ok;
    }

    /**
     * Builds a new record from the ten given values inside the transaction and upserts it. A
     * record with the same primary key is replaced field by field, not merged.
     */
    public boolean createArchive(final String nameFile, final String pathFile, final String mimetypeFile, final String uuidFile, final long sizeFile, final String pathFolderRelativeToRoot, final long lastModified, final String extensionFile, final boolean isFromExt, final String pathToHlsFileM3U8) {

        boolean ok = true;

        Realm realm = null;
        try {
            realm = Realm.getInstance(TDownloadedApplication.getInstance().getRealm());
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm bgRealm) {
                    FileMetadataArchive metadataArchive = new FileMetadataArchive();
                    metadataArchive.setNameFile(nameFile);
                    metadataArchive.setPathFile(pathFile);
                    metadataArchive.setMimeTypeFile(mimetypeFile);
                    metadataArchive.setUuidFile(uuidFile);
                    metadataArchive.setSizeFile(sizeFile);
                    metadataArchive.setPathFolderRelativeToRoot(pathFolderRelativeToRoot);
                    metadataArchive.setLastModified(lastModified);
                    metadataArchive.setExtensionFile(extensionFile);
                    metadataArchive.setFromExt(isFromExt);
                    metadataArchive.setPathToHlsFileM3U8(pathToHlsFileM3U8);
                    bgRealm.copyToRealmOrUpdate(metadataArchive);
                }
            });
        } catch (RealmError | Exception e) {
            CrashReporter.logException(e);
            e.printStackTrace();
            ok = false;
        } finally {
            if (realm != null) {
                try {
                    realm.close();
                } catch (RealmError e) {
                    CrashReporter.logException(e);
                    e.printStackTrace();
                }
            }
        }

        return ok;
    }

    /**
     * Sets the new path and relative folder on the caller's own object, then upserts it. The
     * object therefore carries the new paths even if the write then fails.
     */
    public boolean updatePaths(final String pathFile, final String pathFolderRelativeToRoot, final FileMetadataArchive fileMetadataArchive) {
        boolean ok = true;

        Realm realm = null;
        try {
            realm = Realm.getInstance(TDownloadedApplication.getInstance().getRealm());
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm bgRealm) {
                    fileMetadataArchive.setPathFile(pathFile);
                    fileMetadataArchive.setPathFolderRelativeToRoot(pathFolderRelativeToRoot);
                    bgRealm.insertOrUpdate(fileMetadataArchive);
                }
            });
        } catch (RealmError | Exception e) {
            CrashReporter.logException(e);
            e.printStackTrace();
            ok = false;
        } finally {
            if (realm != null) {
                try {
                    realm.close();
                } catch (RealmError e) {
                    CrashReporter.logException(e);
                    e.printStackTrace();
                }
            }
        }

        return ok;
    }

    /**
     * Rewrites the path and relative folder of every record in the old folder or its subfolders
     * under the same absolute root. Everything is done in one transaction, so a failure on any
     * record leaves all records unchanged and returns false.
     */
    public boolean renameFolder(final String oldPathFolderRelativeToRoot, final String oldPathFolderAbsolute, final String pathFolderRelativeToRoot, final String pathFolderAbsolute, final String alias) {

        boolean ok = true;

        Realm realm = null;
        try {
            realm = Realm.getInstance(TDownloadedApplication.getInstance().getRealm());
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm bgRealm) {

                    // rewrites the stored paths of every file below the renamed folder
                    RealmQuery<FileMetadataArchive> queryFile = bgRealm.where(FileMetadataArchive.class);
                    queryFile.equalTo("pathFolderRelativeToRoot", oldPathFolderRelativeToRoot, Case.INSENSITIVE);
                    queryFile.or();
                    queryFile.beginsWith("pathFolderRelativeToRoot", folderPrefix(oldPathFolderRelativeToRoot), Case.INSENSITIVE);
                    RealmResults<FileMetadataArchive> filesToUpdate = queryFile.findAll();
                    for (FileMetadataArchive fileMetadataArchive : filesToUpdate) {

                        String pathFileArchive = fileMetadataArchive.getPathFile();
                        String pathFolderRelativeToRootArchive = fileMetadataArchive.getPathFolderRelativeToRoot();

                        // Cuts the record's pathFile before the last occurrence of the old
                        // relative folder, the same root check used by deleteArchivesInFolder. For
                        // example, "Music/Old" in "/sd/Root/Music/Old/Rock/a.mp3" gives
                        // "/sd/Root/".
                        String pathToFolderToRename = pathFileArchive.substring(0, pathFileArchive.lastIndexOf(oldPathFolderRelativeToRoot));
                        String pathToCompareWith = oldPathFolderAbsolute.substring(0, oldPathFolderAbsolute.lastIndexOf(oldPathFolderRelativeToRoot));
                        if (pathToFolderToRename.equalsIgnoreCase(pathToCompareWith)) {
                            // Keeps everything after the old relative folder, which is the
                            // subfolder chain plus the file name. Continuing the example, this is
                            // "/Rock/a.mp3".
                            String afterPathFolderRelativeToRoot = pathFileArchive.substring(pathFileArchive.lastIndexOf(oldPathFolderRelativeToRoot) + oldPathFolderRelativeToRoot.length());
                            // String.replace swaps every occurrence of alias in the old relative
                            // folder for the value of pathFolderAbsolute. With alias "Old" and
                            // value "New", "Music/Old" becomes "Music/New".
                            String pathFolderRelativeToRootOfParent_renamed_part_1 = oldPathFolderRelativeToRoot.replace(alias, pathFolderAbsolute);
                            // Takes the tail up to its last slash, keeping only the subfolder
                            // part. "/Rock/a.mp3" gives "/Rock", and a file directly in the
                            // folder, such as "/b.mp3", gives "".
                            String pathFolderRelativeToRootOfParent_renamed_part_2 = afterPathFolderRelativeToRoot.substring(0, afterPathFolderRelativeToRoot.lastIndexOf("/"));
                            String pathFolderRelativeToRootOfParent_renamed = pathFolderRelativeToRootOfParent_renamed_part_1 + pathFolderRelativeToRootOfParent_renamed_part_2;
                            // Joins root, renamed folder and tail. The example becomes
                            // "/sd/Root/Music/New/Rock/a.mp3" with relative folder
                            // "Music/New/Rock".
                            String pathFileAbsolute_renamed = pathToFolderToRename + pathFolderRelativeToRootOfParent_renamed_part_1 + afterPathFolderRelativeToRoot;
                            fileMetadataArchive.setPathFile(pathFileAbsolute_renamed);
                            fileMetadataArchive.setPathFolderRelativeToRoot(pathFolderRelativeToRootOfParent_renamed);
                            bgRealm.insertOrUpdate(fileMetadataArchive);
                        }
                    }
                }
            });
        } catch (RealmError | Exception e) {
            CrashReporter.logException(e);
            e.printStackTrace();
            ok = false;
        } finally {
            if (realm != null) {
                try {
                    realm.close();
                } catch (RealmError e) {
                    CrashReporter.logException(e);
                    e.printStackTrace();
                }
            }
        }

        return ok;
    }

    /**
     * Upserts the given object exactly as it is. It returns false if the write throws.
     */
    public boolean update(final FileMetadataArchive fromDB) {
        boolean ok = true;

        Realm realm = null;
        try {
            realm = Realm.getInstance(TDownloadedApplication.getInstance().getRealm());
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm bgRealm) {
                    bgRealm.insertOrUpdate(fromDB);
                }
            });
        } catch (RealmError | Exception e) {
            CrashReporter.logException(e);
            e.printStackTrace();
            ok = false;
        } finally {
            if (realm != null) {
                try {
                    realm.close();
                } catch (RealmError e) {
                    CrashReporter.logException(e);
                    e.printStackTrace();
                }
            }
        }

        return ok;
    }
}
