package it.ixnenex.tdownloader.archive;

import android.annotation.SuppressLint;

import com.google.gson.Gson;

import e.d.a.a.a;

import i.a.a0;
import i.a.c0;
import i.a.g0.o;
import i.a.h0.d.d_2;
import i.a.q;
import i.a.z;

import it.ixnenex.CrashReporter;
import it.ixnenex.cloudmanagercore.CloudManager;
import it.ixnenex.cloudmanagercore.model.cloudservice.CloudServiceListInFolderModel;
import it.ixnenex.cloudmanagercore.model.cloudservice.CloudServiceObject;
import it.ixnenex.tdownloader.StorageManager;
import it.ixnenex.tdownloader.TDownloadedApplication;
import it.ixnenex.tdownloader.model.FileMetadataArchive;
import it.ixnenex.tdownloader.model.ImageSourceModel;
import it.ixnenex.tdownloader.download2.FileUtils;
import it.ixnenex.tdownloader.download2.SchedulerProvider;
import it.ixnenex.tdownloader.download2.TransferUtils;
import it.ixnenex.v0.cloud.CloudAccount;
import it.ixnenex.v0.util.CloudPaths;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Loads, opens and deletes archive images from a cloud account or local storage. The loading and
 * deleting flags reject repeat calls while work is running.
 */
public class ArchivePresenter4 extends a<ArchiveView3> {

    private CloudManager cloudManager;
    private boolean loading;
    private boolean deleting;
    private CloudAccount cloudAccount;
    private ArchiveRepository archiveRepository;

    public ArchivePresenter4(CloudManager cloudManager,
        CloudAccount cloudAccount) {
        this.cloudManager = cloudManager;
        TDownloadedApplication.getInstance().getAppComponent();
        this.cloudAccount = cloudAccount;
        this.archiveRepository = ArchiveRepository.getInstance();
    }

    /**
     * Deletes the file or folder on disk first, and removes the repository record only afterwards.
     * It emits the argument, not the record found in the repository.
     */
    private z<FileMetadataArchive> deleteLocalFile(FileMetadataArchive fileMetadataArchive) {
        return z.e(
            new c0<FileMetadataArchive>() {
                @Override
                public void a(a0<FileMetadataArchive> emitter) throws Exception {
                    // The record is looked up by name and relative folder before the file is
                    // removed.
                    FileMetadataArchive fileMetadataArchiveFromDb = archiveRepository
                        .findFile(fileMetadataArchive.getNameFile(),
                            fileMetadataArchive.getPathFolderRelativeToRoot());

                    File currentFile = new File(fileMetadataArchive.getPathFile());
                    boolean deleted = true;

                    // Folders are deleted recursively, and deleted stays true for them. Only a
                    // plain file's delete result is checked.
                    if (currentFile.isDirectory()) {
                        FileUtils.deleteRecursive(currentFile);
                    } else {
                        deleted = currentFile.delete();
                    }

                    if (!deleted) {
                        // When deletion fails, the repository record is left in place and the
                        // error goes to the subscriber.
                        throw new Exception("file deletion error");
                    } else {
                        archiveRepository.remove(fileMetadataArchiveFromDb);
                    }

                    emitter.onSuccess(fileMetadataArchive);
                }
            });
    }

    /**
     * Emits every object in the folder, in page order. Each request passes 100 and, after the
     * first, the previous page's continuation data.
     */
    private q<CloudServiceObject> listCloudFolder(
        CloudManager archivemanager, String folderAbsolutePath) {
        // Keeps requesting further pages while the service reports more items
        o f1 =
            new o<CloudServiceListInFolderModel, q<CloudServiceListInFolderModel>>() {
                @Override
                public q<CloudServiceListInFolderModel> apply(
                    CloudServiceListInFolderModel cloudServiceListInFolderModel) throws Exception {
                    q nextQ = q.just(cloudServiceListInFolderModel);

                    if (cloudServiceListInFolderModel.isHasMore()) {
                        // concatMap(this) reapplies this function to each new page, so paging
                        // continues until isHasMore() is false. Concatenation keeps the pages in
                        // order.
                        return nextQ.concatWith(
                            archivemanager.listFolder(folderAbsolutePath, 100,
                                cloudServiceListInFolderModel.getDataForContinue()).H()
                                .concatMap(this)
                        );
                    } else {
                        return nextQ;
                    }
                }
            };

        return archivemanager.listFolder(folderAbsolutePath, 100, null).H()
            .concatMap(f1)
            .concatMapIterable(
                new o<CloudServiceListInFolderModel, Iterable<? extends CloudServiceObject>>() {
                    @Override
                    public Iterable<? extends CloudServiceObject> apply(
                        CloudServiceListInFolderModel cloudServiceListInFolderModel)
                        throws Exception {
                        return cloudServiceListInFolderModel.getCloudObjects();
                    }
                });
    }

    /**
     * Lists image files that are both in the repository for the folder and present on disk,
     * returned in reversed repository order.
     */
    private z<List<FileMetadataArchive>> loadLocalImages(
        String foldername, String fileinfolder) {

        return z.e(
            emitter -> {
                File fileDownloadDir = new File(StorageManager.getInstance().getStorageRoot(), "Amerigo");
                File fileinfold =
                    new File(fileinfolder != null ? fileinfolder : fileDownloadDir.getAbsolutePath());
                String fileinfoldAbsolutePath = fileinfold.getAbsolutePath();
                // Example: with foldername "Photos" and no fileinfolder, the repository folder is
                // "/Photos" and the disk path is <storage root>/Amerigo/Photos. A foldername of
                // "/", or one equal to the base path, maps to "/" and the base path.
                String folderToCheck = foldername.equalsIgnoreCase("/") || foldername
                    .equalsIgnoreCase(fileinfoldAbsolutePath) ? "/" :
                    "/".concat(foldername);
                fileinfoldAbsolutePath =
                    foldername.equalsIgnoreCase("/") || foldername.equalsIgnoreCase(
                        fileinfoldAbsolutePath) ? fileinfoldAbsolutePath :
                        fileinfoldAbsolutePath.concat("/").concat(foldername);


                // Collapsing "//" handles a foldername that already starts with "/". Example:
                // "/Photos" gives "//Photos", which becomes "/Photos".
                List<FileMetadataArchive> filesToDisplay = archiveRepository
                    .getFilesInFolder(folderToCheck.
                        replace("//", "/"));
                File[] fileinfo =
                    new File(fileinfoldAbsolutePath.replace("//", "/")).
                        listFiles();
                List<FileMetadataArchive> filteredFileList = new ArrayList<>();

                for (FileMetadataArchive file : filesToDisplay) {
                    try {
                        // If the folder cannot be listed, fileinfo is null, the check throws for
                        // every entry and the result is empty.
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
                Collections.reverse(filteredFileList);
                emitter.onSuccess(filteredFileList);
            }
        );
    }

    /**
     * Only plain files count, and paths are compared case-insensitively.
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
    public void a(boolean destroyInstance) {
        super.a(destroyInstance);
    }

    @Override
    public void b(
        ArchiveView3 viewToSet) {
        super.b(viewToSet);

        // The indicator is set from the flag so it matches a load that may still be running.
        if (!loading) {
            c().hideLoading();
        } else {
            c().showLoading();
        }
    }

    public void openCloudObject(CloudServiceObject cloudServiceObject) {
        // This shares the deleting flag with deleteImage, so only one of the two runs at a time. A
        // call made while busy only hides progress.
        if (deleting) {
            if (c() != null) {
                c().hideProgress();
            }
            return;
        }
        deleting = true;
        if (c() != null) {
            c().showProgress();
        }

        cloudManager.getObject(cloudServiceObject,
            false).D(SchedulerProvider.getInstance().computationScheduler())
            .u(SchedulerProvider.getInstance().mainThreadScheduler())
            .z(
                new i.a.g0.b<CloudServiceObject, Throwable>() {
                    @Override
                    public void accept(
                        CloudServiceObject cloudServiceObject,
                        Throwable throwable) throws Exception {
                        // The flag is cleared on both success and error, so the next call is
                        // accepted.
                        deleting = false;
                        if (c() != null) {
                            c().hideProgress();
                        }
                        if (throwable != null) {
                            if (c() != null) {
                                c().showError(throwable);
                            }
                        } else {
                            if (c() != null) {
                                c().showCloudObject(cloudServiceObject);
                            }
                        }
                    }
                });
    }

    public void deleteImage(
        ImageSourceModel image) {
        if (deleting) {
            if (c() != null) {
                c().hideProgress();
            }
            return;
        }
        deleting = true;
        if (c() != null) {
            c().showProgress();
        }

        // Cloud images are deleted through cloudManager. Anything else must hold a
        // FileMetadataArchive, which is deleted locally.
        if (image.getModel() instanceof CloudServiceObject) {
            d_2 observer = new d_2<>(
                new i.a.g0.b<CloudServiceObject, Throwable>() {
                    @Override
                    public void accept(
                        CloudServiceObject cloudServiceObject,
                        Throwable throwable) throws Exception {
                        deleting = false;
                        if (c() != null) {
                            c().hideProgress();
                        }
                        if (throwable != null) {
                            if (c() != null) {
                                c().showImageError(throwable);
                            }
                        } else {
                            if (c() != null) {
                                c().showImage(image);
                            }
                        }
                    }
                });
            cloudManager.deleteObject((CloudServiceObject) image.getModel(),
                true).D(i.a.m0.a.b())
                .u(SchedulerProvider.getInstance().mainThreadScheduler()).E(
                observer);
        } else {
            deleteLocalFile((FileMetadataArchive) image.getModel())
                .D(SchedulerProvider.getInstance().computationScheduler()).u(
                SchedulerProvider.getInstance().mainThreadScheduler())
                .E(new d_2<>(
                        new i.a.g0.b<FileMetadataArchive, Throwable>() {
                            @Override
                            public void accept(
                                FileMetadataArchive s,
                                Throwable throwable) throws Exception {
                                deleting = false;
                                if (c() != null) {
                                    c().hideProgress();
                                }
                                if (throwable != null) {
                                    if (c() != null) {
                                        c().showImageError(throwable);
                                    }
                                } else {
                                    if (c() != null) {
                                        c().showImage(image);
                                    }
                                }
                            }
                        }
                    )
                );
        }
    }

    @SuppressLint("CheckResult")
    public void loadImages(
        int cloudType, String folderPath, String fileinfolder) {
        // A second call while a load is running is dropped. It does not queue.
        if (loading) {
            if (c() != null) {
                c().hideLoading();
            }
            return;
        }

        loading = true;
        if (c() != null) {
            c().showLoading();
        }
        try {
            // Type 2 lists the cloud account's folder, starting from the account's root folder
            // when folderPath is null. Every other value reads local files.
            if (cloudType == 2) {
                String folderAbsolutePath;
                if (folderPath == null) {
                    folderAbsolutePath = CloudPaths.getRootFolder(cloudAccount.getCloudType());
                } else {
                    folderAbsolutePath = folderPath;
                }

                z<List<ImageSourceModel>> listObs =
                    listCloudFolder(cloudManager, folderAbsolutePath)
                        .toList().t(cloudServiceObjects -> {
                        List<ImageSourceModel> sources = new ArrayList<>();
                        for (CloudServiceObject object : cloudServiceObjects) {
                            ImageSourceModel item = new CloudImageSource(object);
                            // Account type 1 gets a Dropbox-API-Arg header holding the object's
                            // path as JSON. Type 3 gets a Bearer authorization header. Other types
                            // get no headers.
                            if (cloudAccount.getCloudType() == 1) {
                                item.setNeedAddHeaders(true);
                                List<HeaderModel> headers = new ArrayList<>();
                                RequestDropBoxDownload requestFolderList =
                                    new RequestDropBoxDownload();
                                requestFolderList.path = object.getPath();
                                Gson gson = new Gson();
                                String jsonRequest = gson.toJson(requestFolderList);
                                headers.add(new HeaderModel("Dropbox-API-Arg", jsonRequest));
                                item.setHeaders(headers);
                            } else if (cloudAccount.getCloudType() == 3) {
                                item.setNeedAddHeaders(true);
                                List<HeaderModel> headers = new ArrayList<>();
                                // The token is read once per object while mapping, so every item
                                // in one load carries the token current at that moment.
                                String accessToken = cloudManager.getCredentials().getAccessToken();
                                headers.add(new HeaderModel("authorization",
                                    "Bearer " + accessToken));
                                item.setHeaders(headers);
                            }
                            sources.add(item);
                        }
                        return sources;
                    });
                listObs.D(SchedulerProvider.getInstance().computationScheduler())
                    .u(SchedulerProvider.getInstance().mainThreadScheduler()).z(
                    (sources, throwable) -> {
                        // The flag is reset before the view check, so a load that finishes after
                        // the view is gone still frees the presenter.
                        loading = false;
                        if (c() != null) {
                            c().hideLoading();
                            if (throwable != null) {
                                c().showLoadError();
                            } else {
                                c().showItems(sources);
                            }
                        }
                    });

            } else {
                z<List<ImageSourceModel>> listObs =
                    loadLocalImages(folderPath, fileinfolder)
                        .t(files -> {
                            List<ImageSourceModel> sources = new ArrayList<>();
                            for (FileMetadataArchive file : files) {
                                ImageSourceModel item = new LocalImageSource(file);
                                sources.add(item);
                            }
                            return sources;
                        });

                listObs.D(SchedulerProvider.getInstance().mainThreadScheduler())
                    .u(SchedulerProvider.getInstance().mainThreadScheduler()).z(
                    (sources, throwable) -> {
                        loading = false;
                        if (c() != null) {
                            c().hideLoading();
                            if (throwable != null) {
                                c().showLoadError();
                            } else {
                                c().showItems(sources);
                            }
                        }
                    });
            }
        } catch (Exception e) {
            CrashReporter.logException(e);

            if (c() != null) {
                c().hideLoading();
                c().showLoadError();
            }
        }
    }
}
