/*
 * Presents a folder's images, from a cloud service or from local storage, and deletes or opens
 * single items for ArchiveView3. loadImages either pages through the cloud folder or matches
 * database records against files on disk, wraps each result as an ImageSourceModel, and delivers
 * the list on the main thread. The loading and deleting flags outlive view detach; attachView
 * replays the loading state, and each public action returns early while its flag is set. Every
 * callback checks getView() for null, because the view may detach before the work finishes.
 */
package it.ixnenex.tdownloader.archive;

import android.annotation.SuppressLint;

import com.google.gson.Gson;

import com.hannesdorfmann.mosby3.mvp.MvpBasePresenter;

import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.functions.Function;
import io.reactivex.internal.observers.BiConsumerSingleObserver;
import io.reactivex.Observable;
import io.reactivex.Single;

import it.ixnenex.CrashReporter;
import it.ixnenex.cloudmanagercore.CloudService;
import it.ixnenex.cloudmanagercore.model.cloudservice.CloudServiceListInFolderModel;
import it.ixnenex.cloudmanagercore.model.cloudservice.CloudServiceObject;
import it.ixnenex.tdownloader.StorageLocator;
import it.ixnenex.tdownloader.TDownloadedApplication;
import it.ixnenex.tdownloader.model.FileMetadataArchive;
import it.ixnenex.tdownloader.model.ImageSourceModel;
import it.ixnenex.tdownloader.download2.FileNameUtils;
import it.ixnenex.tdownloader.download2.SchedulerProvider;
import it.ixnenex.tdownloader.download2.TransferUtils;
import it.ixnenex.auth.session.CloudServiceSession;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ArchivePresenter4 extends MvpBasePresenter<ArchiveView3> {

    private CloudService cloudManager;
    /**
     * True from the start of loadImages until its result or error arrives; a second call in the
     * meantime only hides the loading indicator and returns.
     */
    private boolean loading;
    /**
     * Shared by deleteImage and openCloudObject, so only one of those requests runs at a time;
     * cleared in each of their completion callbacks.
     */
    private boolean deleting;
    private CloudServiceSession cloudAccount;
    /**
     * Database of archived file records, used to list a folder's records and to look up and delete
     * single records.
     */
    private FileMetadataArchiveDao archiveRepository;

    public ArchivePresenter4(CloudService cloudManager,
        CloudServiceSession cloudAccount) {
        this.cloudManager = cloudManager;
        this.cloudAccount = cloudAccount;
        this.archiveRepository = FileMetadataArchiveDao.getInstance();
    }

    /**
     * Deletes a file on disk and then its database record, found by name and folder relative to
     * the root. A directory is removed with deleteRecursive and counts as deleted; a plain file
     * whose delete returns false makes the Single fail with file deletion error, leaving the
     * record in place. Single.create routes any exception thrown here to the subscriber as an
     * error.
     */
    private Single<FileMetadataArchive> deleteLocalFile(FileMetadataArchive fileMetadataArchive) {
        return Single.create(
            new SingleOnSubscribe<FileMetadataArchive>() {
                @Override
                public void subscribe(SingleEmitter<FileMetadataArchive> emitter) throws Exception {
                    FileMetadataArchive fileMetadataArchiveFromDb = archiveRepository
                        .findByNameAndFolder(fileMetadataArchive.getNameFile(),
                            fileMetadataArchive.getPathFolderRelativeToRoot());

                    File currentFile = new File(fileMetadataArchive.getPathFile());
                    boolean deleted = true;

                    if (currentFile.isDirectory()) {
                        FileNameUtils.deleteRecursive(currentFile);
                    } else {
                        deleted = currentFile.delete();
                    }

                    if (!deleted) {
                        throw new Exception("file deletion error");
                    } else {
                        archiveRepository.deleteArchive(fileMetadataArchiveFromDb);
                    }

                    emitter.onSuccess(fileMetadataArchive);
                }
            });
    }

    /**
     * Emits every image in the folder, in page order. Each request passes 100 and, after the
     * first, the previous page's continuation data. The services list images alone through
     * getListInFolder, and everything through getListImagesInFolder.
     */
    private Observable<CloudServiceObject> listCloudFolder(
        CloudService archivemanager, String folderAbsolutePath) {
        // Keeps requesting further pages while the service reports more items
        Function f1 =
            new Function<CloudServiceListInFolderModel, Observable<CloudServiceListInFolderModel>>() {
                @Override
                public Observable<CloudServiceListInFolderModel> apply(
                    CloudServiceListInFolderModel cloudServiceListInFolderModel) throws Exception {
                    // Emits the current page; when isHasMore is set, appends the next page,
                    // requested for the same folder with size 100 and this page's continuation
                    // data and run through this same function, so requests chain until a page
                    // reports no more. Example: pages of 100 and 30 objects, the first reporting
                    // more, give 130 objects in page order.
                    Observable nextQ = Observable.just(cloudServiceListInFolderModel);

                    if (cloudServiceListInFolderModel.isHasMore()) {
                        return nextQ.concatWith(
                            archivemanager.getListInFolder(folderAbsolutePath, 100,
                                cloudServiceListInFolderModel.getDataForContinue()).toObservable()
                                .concatMap(this)
                        );
                    } else {
                        return nextQ;
                    }
                }
            };

        // The first request passes null continuation data; concatMapIterable then flattens each
        // page's objects into one stream, and page order holds because every step uses concat.
        return archivemanager.getListInFolder(folderAbsolutePath, 100, null).toObservable()
            .concatMap(f1)
            .concatMapIterable(
                new Function<CloudServiceListInFolderModel, Iterable<? extends CloudServiceObject>>() {
                    @Override
                    public Iterable<? extends CloudServiceObject> apply(
                        CloudServiceListInFolderModel cloudServiceListInFolderModel)
                        throws Exception {
                        return cloudServiceListInFolderModel.getCloudObjects();
                    }
                });
    }

    /**
     * Lists image records for a folder that still exist as plain files on disk. The base path is
     * fileinfolder, or the Amerigo directory under the storage directory when that is null;
     * foldername is / or the base path itself, both meaning the base, or a name below it. Example:
     * foldername Photos gives database folder /Photos and disk path base/Photos, while /Photos
     * gives //Photos, collapsed to /Photos by the replace. A null foldername throws, and the
     * Single fails.
     */
    private Single<List<FileMetadataArchive>> loadLocalImages(
        String foldername, String fileinfolder) {

        return Single.create(
            emitter -> {
                File fileDownloadDir = new File(StorageLocator.getInstance().getStorageDirectory(), "Amerigo");
                File fileinfold =
                    new File(fileinfolder != null ? fileinfolder : fileDownloadDir.getAbsolutePath());
                String fileinfoldAbsolutePath = fileinfold.getAbsolutePath();
                String folderToCheck = foldername.equalsIgnoreCase("/") || foldername
                    .equalsIgnoreCase(fileinfoldAbsolutePath) ? "/" :
                    "/".concat(foldername);
                fileinfoldAbsolutePath =
                    foldername.equalsIgnoreCase("/") || foldername.equalsIgnoreCase(
                        fileinfoldAbsolutePath) ? fileinfoldAbsolutePath :
                        fileinfoldAbsolutePath.concat("/").concat(foldername);


                List<FileMetadataArchive> filesToDisplay = archiveRepository
                    .findByFolder(folderToCheck.
                        replace("//", "/"));
                // listFiles returns null when the path isn't a readable directory; isFileInFolder
                // then throws for each record, the catch skips them all, and the emitted list is
                // empty.
                File[] fileinfo =
                    new File(fileinfoldAbsolutePath.replace("//", "/")).
                        listFiles();
                List<FileMetadataArchive> filteredFileList = new ArrayList<>();

                // A record is kept only when its path matches a non-directory file on disk and its
                // extension, which must not be null, is an image extension.
                for (FileMetadataArchive file : filesToDisplay) {
                    try {
                        if (isFileInFolder(file, fileinfo)) {
                            String extension = file.getExtensionFile();
                            if (extension != null && (
                                TransferUtils.isImageExtension(
                                    extension))) {
                                filteredFileList.add(file);
                            }
                        }
                    } catch (Exception e) {
                        // entries that fail the check are skipped
                    }
                }
                // The emitted list is in the reverse of the order findByFolder returned.
                Collections.reverse(filteredFileList);
                emitter.onSuccess(filteredFileList);
            }
        );
    }

    /**
     * Linear scan of the listed directory, matching the record's path against each absolute path
     * with case ignored, so a record holding a relative path never matches. A null array or record
     * path throws NullPointerException.
     */
    private boolean isFileInFolder(FileMetadataArchive file, File[] fileinfo) {
        for (File verify : fileinfo) {
            if (!verify.isDirectory() &&
                file.getPathFile().equalsIgnoreCase(verify.getAbsolutePath())) {
                return true;
            }
        }
        return false;
    }


    @Override
    public void detachView(boolean destroyInstance) {
        super.detachView(destroyInstance);
    }

    @Override
    public void attachView(
        ArchiveView3 viewToSet) {
        // Replays the current loading state onto the newly attached view: a load started before a
        // detach keeps running, and its callback will hide the indicator only if a view is
        // attached by then.
        super.attachView(viewToSet);

        if (!loading) {
            getView().hideLoading();
        } else {
            getView().showLoading();
        }
    }

    /**
     * Fetches fresh metadata for a cloud object on a computation thread and, on the main thread,
     * passes it to showCloudObject or the error to showError. While deleting is set, the call only
     * hides progress and returns.
     */
    public void openCloudObject(CloudServiceObject cloudServiceObject) {
        if (deleting) {
            if (getView() != null) {
                getView().hideProgress();
            }
            return;
        }
        deleting = true;
        if (getView() != null) {
            getView().showProgress();
        }

        cloudManager.getItemMetadata(cloudServiceObject
            ).subscribeOn(SchedulerProvider.getInstance().computationScheduler())
            .observeOn(SchedulerProvider.getInstance().mainThreadScheduler())
            .subscribe(
                new io.reactivex.functions.BiConsumer<CloudServiceObject, Throwable>() {
                    @Override
                    public void accept(
                        CloudServiceObject cloudServiceObject,
                        Throwable throwable) throws Exception {
                        // Cleared before the view checks, so the flag resets even when no view is
                        // attached.
                        deleting = false;
                        if (getView() != null) {
                            getView().hideProgress();
                        }
                        if (throwable != null) {
                            if (getView() != null) {
                                getView().showError(throwable);
                            }
                        } else {
                            if (getView() != null) {
                                getView().showCloudObject(cloudServiceObject);
                            }
                        }
                    }
                });
    }

    /**
     * Deletes the image behind an ImageSourceModel and reports the outcome through showImage or
     * showImageError. While deleting is set, the call only hides progress and returns. A model
     * that is neither a CloudServiceObject nor a FileMetadataArchive fails the cast in one of the
     * branches below.
     */
    public void deleteImage(
        ImageSourceModel image) {
        if (deleting) {
            if (getView() != null) {
                getView().hideProgress();
            }
            return;
        }
        deleting = true;
        if (getView() != null) {
            getView().showProgress();
        }

        // Cloud images are deleted through cloudManager, whose setItemShared deletes (its
        // deleteItem makes a share link). Anything else must hold a FileMetadataArchive, which is
        // deleted locally.
        if (image.getModel() instanceof CloudServiceObject) {
            // BiConsumerSingleObserver calls accept once, with either the result or the error, the
            // other argument being null.
            BiConsumerSingleObserver observer = new BiConsumerSingleObserver<>(
                new io.reactivex.functions.BiConsumer<CloudServiceObject, Throwable>() {
                    @Override
                    public void accept(
                        CloudServiceObject cloudServiceObject,
                        Throwable throwable) throws Exception {
                        deleting = false;
                        if (getView() != null) {
                            getView().hideProgress();
                        }
                        if (throwable != null) {
                            if (getView() != null) {
                                getView().showImageError(throwable);
                            }
                        } else {
                            if (getView() != null) {
                                getView().showImage(image);
                            }
                        }
                    }
                });
            // Passes true as the flag; the work runs on the io scheduler, unlike the local
            // branch's computation scheduler, and the result comes back on the main thread.
            cloudManager.setItemShared((CloudServiceObject) image.getModel(),
                true).subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(SchedulerProvider.getInstance().mainThreadScheduler()).subscribeWith(
                observer);
        } else {
            // deleteLocalFile runs on a computation thread; a failed file delete or any database
            // error arrives below as the throwable.
            deleteLocalFile((FileMetadataArchive) image.getModel())
                .subscribeOn(SchedulerProvider.getInstance().computationScheduler()).observeOn(
                SchedulerProvider.getInstance().mainThreadScheduler())
                .subscribeWith(new BiConsumerSingleObserver<>(
                        new io.reactivex.functions.BiConsumer<FileMetadataArchive, Throwable>() {
                            @Override
                            public void accept(
                                FileMetadataArchive s,
                                Throwable throwable) throws Exception {
                                deleting = false;
                                if (getView() != null) {
                                    getView().hideProgress();
                                }
                                if (throwable != null) {
                                    if (getView() != null) {
                                        getView().showImageError(throwable);
                                    }
                                } else {
                                    if (getView() != null) {
                                        getView().showImage(image);
                                    }
                                }
                            }
                        }
                    )
                );
        }
    }

    /**
     * Loads a folder's images and shows them, or shows the load error. cloudType 2 reads the cloud
     * service, where a null folderPath means the account's root path; any other value reads local
     * storage through loadLocalImages, with folderPath as the folder name. Repeat calls are
     * refused while loading is set.
     */
    @SuppressLint("CheckResult")
    public void loadImages(
        int cloudType, String folderPath, String fileinfolder) {
        if (loading) {
            if (getView() != null) {
                getView().hideLoading();
            }
            return;
        }

        loading = true;
        if (getView() != null) {
            getView().showLoading();
        }
        try {
            if (cloudType == 2) {
                String folderAbsolutePath;
                if (folderPath == null) {
                    folderAbsolutePath = TransferUtils.getCloudRootPath(cloudAccount.getStatus());
                } else {
                    folderAbsolutePath = folderPath;
                }

                Single<List<ImageSourceModel>> listObs =
                    listCloudFolder(cloudManager, folderAbsolutePath)
                        .toList().map(cloudServiceObjects -> {
                        List<ImageSourceModel> sources = new ArrayList<>();
                        for (CloudServiceObject object : cloudServiceObjects) {
                            ImageSourceModel item = new CloudImageSource(object);
                            // Status 1 gets a Dropbox-API-Arg header holding the object's path as
                            // JSON from Gson; status 3 gets an authorization Bearer header with
                            // the service access token; for any other status no headers are set
                            // here.
                            if (cloudAccount.getStatus() == 1) {
                                item.setNeedAddHeaders(true);
                                List<HeaderModel> headers = new ArrayList<>();
                                RequestDropBoxDownload requestFolderList =
                                    new RequestDropBoxDownload();
                                requestFolderList.path = object.getPath();
                                Gson gson = new Gson();
                                String jsonRequest = gson.toJson(requestFolderList);
                                headers.add(new HeaderModel("Dropbox-API-Arg", jsonRequest));
                                item.setHeaders(headers);
                            } else if (cloudAccount.getStatus() == 3) {
                                item.setNeedAddHeaders(true);
                                List<HeaderModel> headers = new ArrayList<>();
                                String accessToken = cloudAccount.getAccessToken().getService_access_token();

                                headers.add(new HeaderModel("authorization",
                                    "Bearer " + accessToken));
                                item.setHeaders(headers);
                            }
                            sources.add(item);
                        }
                        return sources;
                    });
                // Page requests and header building run on a computation thread; the result or
                // error comes back on the main thread, where loading is cleared before the view
                // check so it resets even with no view attached.
                listObs.subscribeOn(SchedulerProvider.getInstance().computationScheduler())
                    .observeOn(SchedulerProvider.getInstance().mainThreadScheduler()).subscribe(
                    (sources, throwable) -> {
                        loading = false;
                        if (getView() != null) {
                            getView().hideLoading();
                            if (throwable != null) {
                                getView().showLoadError();
                            } else {
                                getView().showItems(sources);
                            }
                        }
                    });

            } else {
                Single<List<ImageSourceModel>> listObs =
                    loadLocalImages(folderPath, fileinfolder)
                        .map(files -> {
                            List<ImageSourceModel> sources = new ArrayList<>();
                            for (FileMetadataArchive file : files) {
                                ImageSourceModel item = new LocalImageSource(file);
                                sources.add(item);
                            }
                            return sources;
                        });

                // Delivered the same way as the cloud branch: loading clears first, then an
                // attached view gets showItems or showLoadError.
                listObs.subscribeOn(SchedulerProvider.getInstance().computationScheduler())
                    .observeOn(SchedulerProvider.getInstance().mainThreadScheduler()).subscribe(
                    (sources, throwable) -> {
                        loading = false;
                        if (getView() != null) {
                            getView().hideLoading();
                            if (throwable != null) {
                                getView().showLoadError();
                            } else {
                                getView().showItems(sources);
                            }
                        }
                    });
            }
        } catch (Exception e) {
            // Catches only exceptions thrown while the chain is being built, such as from
            // getCloudRootPath; failures inside the streams arrive as the throwable in the
            // subscribers above.
            loading = false;
            CrashReporter.logException(e);

            if (getView() != null) {
                getView().hideLoading();
                getView().showLoadError();
            }
        }
    }
}
