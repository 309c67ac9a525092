/*
 * Builds the items shown for one folder of the local archive by merging rows from
 * FileMetadataArchiveDao with what is actually on disk. A stored row is listed only while its file
 * still sits in the folder. A disk file with no row is listed and also registered through the DAO,
 * so later listings find it in the store. Subfolders become navigable items. At the top level, one
 * root item per external storage volume is added. The list is sorted by the order saved in
 * preferences before the Single emits it.
 */
package it.ixnenex.tdownloader.archive.cloudaccount;

import android.webkit.MimeTypeMap;

import androidx.core.content.ContextCompat;

import io.reactivex.Single;

import it.ixnenex.amerigo.R;
import it.ixnenex.CrashReporter;
import it.ixnenex.tdownloader.TDownloadedApplication;
import it.ixnenex.tdownloader.abstractclass.RxBackgroundLoader;
import it.ixnenex.tdownloader.archive.ArchiveEntry;
import it.ixnenex.tdownloader.archive.FileArchiveItem;
import it.ixnenex.tdownloader.archive.FileMetadataArchiveDao;
import it.ixnenex.tdownloader.StorageLocator;
import it.ixnenex.tdownloader.model.FileMetadataArchive;
import it.ixnenex.tdownloader.download2.DateFormatter;
import it.ixnenex.tdownloader.download2.FileExtensionUtils;
import it.ixnenex.tdownloader.download2.FileNameUtils;
import it.ixnenex.tdownloader.download2.PreferenceStore;
import it.ixnenex.tdownloader.download2.TransferUtils;
import com.orhanobut.logger.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class LocalArchiveListTask extends RxBackgroundLoader {

  private StorageLocator storageHelper;
  private FileMetadataArchiveDao archiveStore;


  public LocalArchiveListTask(FileMetadataArchiveDao archiveStore) {
    this.archiveStore = archiveStore;
    storageHelper = StorageLocator.getInstance();
  }

  /**
   * Arguments: objects[0] is the folder path relative to the archive root, or "/" for the root.
   * With exactly two arguments, objects[1] is the showOnlyFolders flag. With exactly three,
   * objects[2] is a root path replacing the default archive folder, and objects[1] is not read.
   */
  @Override
  public Single createSource(Object... objects) {

    return Single.create(e -> {


      // These directories are only logged; an entry can be null for storage that is unavailable,
      // hence the null check.
      File ff[] = ContextCompat.getExternalFilesDirs(TDownloadedApplication.getInstance().getApplicationContext(), "");

      for (File testo : ff){
        if(testo != null)
        Logger.d(testo.getAbsolutePath());
      }

      String rootPath = null;
      File parentFile;

      // A non-empty root path from objects[2] is created if missing. A null or empty one, like any
      // call without a third argument, falls back to the default folder under the storage
      // directory.
      if(objects.length == 3){
        rootPath = (String) objects[2];
        Logger.d(rootPath);
        if(rootPath != null && rootPath.length() > 0){
          parentFile = new File(rootPath);
          if(!parentFile.exists()){
            if(!parentFile.mkdir()){
              e.onError(new Exception("Directory not created"));
            }else{
              Logger.d("Amerigo directory created");
            }

          }
        }else{
          parentFile = new File(storageHelper.getStorageDirectory(), "Amerigo");
        }

      }else{
        parentFile = new File(storageHelper.getStorageDirectory(), "Amerigo");
      }

      String internalPath = parentFile.getAbsolutePath();



      String path;
      boolean showOnlyFolders = false;

      final String otherPath = (String) objects[0];

      if (objects.length == 2) {
        showOnlyFolders = (boolean) objects[1];
      }

      // Example: for otherPath "Music" and archive folder D, the disk folder becomes D/Music and
      // the store is queried with "/Music". "/" or D itself, ignoring case, maps to "/".
      if (!otherPath.equalsIgnoreCase("/") && !otherPath.equalsIgnoreCase(internalPath)) {
        internalPath = internalPath.concat("/").concat(otherPath);
        path = "/".concat(otherPath);
      } else {
        path = "/";
      }

      // Collapsing "//" covers an otherPath that already starts with a slash: "/" + "/Music" gives
      // "//Music", queried as "/Music".
      List<FileMetadataArchive> archiveList = this.archiveStore.findByFolder(path.replace("//","/"));

      File folder = new File(internalPath.replace("//","/"));
      final ArrayList<FileArchiveItem> array = new ArrayList();

      // listFiles returns null when the folder is missing or unreadable. isFileOnDisk and the disk
      // loop then add nothing from disk.
      File[] myListFiles = folder.listFiles();
      // Rows whose file is no longer in this folder are skipped, not deleted. Kept rows show the
      // file name as subtitle and the extension as title.
      for (final FileMetadataArchive fileMetadataArchiveEntry : archiveList) {

        if(isFileOnDisk(fileMetadataArchiveEntry, myListFiles)){
          FileArchiveItem entryFolder = new FileArchiveItem();
          entryFolder.setObject(fileMetadataArchiveEntry);
          entryFolder.setSubtitle(fileMetadataArchiveEntry.getNameFile());
          entryFolder.setTitle(fileMetadataArchiveEntry.getExtensionFile());
          entryFolder.setPosition(ArchiveEntry.TYPE_FOLDER);
          Logger.d("date: " + entryFolder.getModel().getLastModified());
          // A last-modified time of 0 or less shows only the size; otherwise date and size are
          // joined with " - ".
          if(fileMetadataArchiveEntry.getLastModified() > 0){
            entryFolder.setDate(DateFormatter.formatDate(fileMetadataArchiveEntry.getLastModified()).concat(" - ").concat(TransferUtils.formatFileSize(fileMetadataArchiveEntry.getSizeFile(), true)));
          }else {
            entryFolder.setDate(TransferUtils.formatFileSize(fileMetadataArchiveEntry.getSizeFile(), true));
          }



          if (!showOnlyFolders) {
            array.add(entryFolder);
          }
        }

      }
      if (myListFiles != null) {
        for (int i = 0; i < myListFiles.length; i++) {
          // Plain files and dot-named entries reach this branch. The inner check drops dot-named
          // directories, so hidden folders are never listed, while dot-named files are treated
          // like any other file.
          if (!myListFiles[i].isDirectory() || myListFiles[i].getName().startsWith(".")) {
            if (!myListFiles[i].isDirectory() && !showOnlyFolders) {

              // Skips a disk file already represented by a stored row added above, so each path
              // appears once; the paths are compared ignoring case.
              if(!isFileInList(myListFiles[i], array)){
                FileArchiveItem entryFolder = new FileArchiveItem();
                entryFolder.setPosition(ArchiveEntry.TYPE_FOLDER);

                if(myListFiles[i].lastModified() > 0){
                  entryFolder.setDate(DateFormatter.formatDate(myListFiles[i].lastModified()).concat(" - ").concat(TransferUtils.formatFileSize(myListFiles[i].length(), true)));
                }else {

                  entryFolder.setDate(TransferUtils.formatFileSize(myListFiles[i].length(), true));

                }


                FileMetadataArchive fileMetadataArchive = new FileMetadataArchive();
                fileMetadataArchive.setExtensionFile(FileExtensionUtils.getExtension(myListFiles[i].getAbsolutePath()));
                fileMetadataArchive.setPathFolderRelativeToRoot(FileNameUtils.getPathRelativeTo("Amerigo", myListFiles[i].getAbsolutePath()));
                fileMetadataArchive.setPathFile(myListFiles[i].getAbsolutePath());
                fileMetadataArchive.setNameFile(myListFiles[i].getName());
                fileMetadataArchive.setSizeFile(myListFiles[i].length());
                // The MIME type comes from the extension alone. For an extension the platform map
                // does not know, it is null, and such a file is neither listed nor registered.
                fileMetadataArchive.setMimeTypeFile(MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileMetadataArchive.getExtensionFile()));
                fileMetadataArchive.setUuidFile(UUID.randomUUID().toString());
                fileMetadataArchive.setLastModified(myListFiles[i].lastModified());
                Logger.d("date: " + fileMetadataArchive.getLastModified());
                fileMetadataArchive.setFromExt(true);

                entryFolder.setTitle(fileMetadataArchive.getExtensionFile());
                entryFolder.setSubtitle(myListFiles[i].getName());
                entryFolder.setDate(buildDescription(fileMetadataArchive));

                entryFolder.setObject(fileMetadataArchive);
                if (fileMetadataArchive.getMimeTypeFile() != null) {
                  array.add(entryFolder);
                  // register the file found on disk in the archive
                  this.archiveStore.createArchive(fileMetadataArchive.getNameFile(), fileMetadataArchive.getPathFile(), fileMetadataArchive.getMimeTypeFile(),
                      fileMetadataArchive.getUuidFile(), fileMetadataArchive.getSizeFile(), fileMetadataArchive.getPathFolderRelativeToRoot(), fileMetadataArchive.getLastModified(),
                        fileMetadataArchive.getExtensionFile(), fileMetadataArchive.isFromExt(), fileMetadataArchive.getPathToHlsFileM3U8());
                }
              }

            }
          } else {
            // Subfolders are listed even in folders-only mode, with their direct entry count as
            // the date text. Each listing gives them a new random UUID.
            FileArchiveItem entryFolder = new FileArchiveItem();
            entryFolder.setPosition(ArchiveEntry.TYPE_FILE);

            entryFolder.setDate(myListFiles[i].listFiles().length + " " + TDownloadedApplication.getInstance().getResources().getString(R.string.elements));
            entryFolder.setSubtitle(myListFiles[i].getName());
            FileMetadataArchive fileMetadataArchive = new FileMetadataArchive();
            fileMetadataArchive.setPathFile(myListFiles[i].getAbsolutePath());
            fileMetadataArchive.setNameFile(myListFiles[i].getName());
            fileMetadataArchive.setPathFolderRelativeToRoot(FileNameUtils.getPathRelativeTo("Amerigo", myListFiles[i].getAbsolutePath()));
            fileMetadataArchive.setLastModified(myListFiles[i].lastModified());
            Logger.d("date: " + fileMetadataArchive.getLastModified());
            fileMetadataArchive.setUuidFile(UUID.randomUUID().toString());
            entryFolder.setObject(fileMetadataArchive);
            array.add(entryFolder);
          }
        }
      }






      // Storage roots are offered only for the top level "/", only when external storage is
      // present, and only when objects[2] gave no root path.
      if (otherPath.equalsIgnoreCase("/") && TransferUtils.hasExternalStorage(TDownloadedApplication.getInstance().getApplicationContext()) && rootPath == null) {

        final String[] storageRoots = TransferUtils.getStorageRoots(TDownloadedApplication.getInstance().getApplicationContext());
        for (int i = 0; i < storageRoots.length; i++) {

          FileArchiveItem entryFolder = new FileArchiveItem();
          entryFolder.setPosition(ArchiveEntry.TYPE_ROOT);
          entryFolder.setSubtitle("SDCARD " + (i + 1));
          // Example: root "/storage/ABCD-1234" yields
          // "/storage/ABCD-1234/Android/data/<package>/files/Amerigo", the same path stored in the
          // item's metadata. Subtitles number the roots from 1.
          entryFolder.setExtra(storageRoots[i].concat("/Android/data/").concat(TDownloadedApplication.getInstance().getPackageName().concat("/files/")).concat("Amerigo"));
          FileMetadataArchive fileMetadataArchiveEntry = new FileMetadataArchive();
          fileMetadataArchiveEntry.setPathFile(storageRoots[i].concat("/Android/data/").concat(TDownloadedApplication.getInstance().getPackageName().concat("/files/")).concat("Amerigo"));
          fileMetadataArchiveEntry.setPathFolderRelativeToRoot(FileNameUtils.getPathRelativeTo("Amerigo", storageRoots[i].concat("/").concat("Amerigo")));
          fileMetadataArchiveEntry.setUuidFile(UUID.randomUUID().toString());
          fileMetadataArchiveEntry.setLastModified((new Date()).getTime());
          entryFolder.setObject(fileMetadataArchiveEntry);
          array.add(entryFolder);
        }

      }


      // riordino
      int orderBy = ((Integer) PreferenceStore.getInstance(TDownloadedApplication.getInstance().getApplicationContext(), "tdownloader_preference").get("user.archive.last.order.by.files", Integer.class, 0)).intValue();
      // orderBy comes from preferences, defaulting to 0, and selects the comparator; for 2 the
      // sorted list is also reversed. If sorting throws, the exception is reported and the list is
      // emitted unsorted.
      try {
        Collections.sort(array, TransferUtils.getComparator(orderBy));
        if (orderBy == 2) {
          Collections.reverse(array);
        }
      } catch (Exception exc) {
        CrashReporter.logException(exc);
      }

      e.onSuccess(array);
    });

  }




  /**
   * Linear search over the items built so far, comparing the file's absolute path with each item's
   * metadata path while ignoring case.
   */
  private boolean isFileInList(File file, ArrayList<FileArchiveItem> array){

    for(FileArchiveItem model : array){
      if(file.getAbsolutePath().equalsIgnoreCase(model.getModel().getPathFile())){
        return true;
      }
    }

    return false;
  }


  /**
   * True when a non-directory in the listing has the row's path, ignoring case. A null listing
   * makes every stored row invisible.
   */
  private boolean isFileOnDisk(FileMetadataArchive model, File[] myListFiles){

    if(myListFiles == null){ return false; }

    for (File file : myListFiles){
      if(!file.isDirectory()){
        if(model.getPathFile().equalsIgnoreCase(file.getAbsolutePath())){
          return true;
        }
      }
    }

    return false;



  }

  private String buildDescription(final FileMetadataArchive fileMetadataArchiveEntry) {

    return "";
  }



}
