/*
 * Presents a cloud folder archive to a view: it lists folders in a sort order the user chose, runs
 * debounced text searches, renames, copies, moves, shares, deletes and creates items, adds cloud
 * files to playlists, and queues downloads of single files, whole folder trees or selections. Each
 * operation builds an RxJava chain that works on computation or io schedulers and delivers its
 * outcome on the main thread to a callback that checks getView() for null before touching the
 * view. Shared boolean flags reject overlapping operations of the same kind and let attachView
 * restore indicators after a reattach. Stored Disposables let detachView and the two cancel
 * methods stop running work, and recursive downloads walk folders through paged listings before
 * handing each file to the download manager.
 */
package it.ixnenex.tdownloader.archive;

import android.util.Log;

import com.hannesdorfmann.mosby3.mvp.MvpBasePresenter;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.BiConsumer;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;
import io.reactivex.internal.observers.BiConsumerSingleObserver;
import io.reactivex.schedulers.Schedulers;

import it.ixnenex.cloudmanagercore.CloudService;
import it.ixnenex.cloudmanagercore.model.cloudservice.CloudServiceListInFolderModel;
import it.ixnenex.cloudmanagercore.model.cloudservice.CloudServiceObject;
import it.ixnenex.tdownloader.StorageLocator;
import it.ixnenex.tdownloader.TDownloadedApplication;
import it.ixnenex.tdownloader.download.ConsumerHelper;
import it.ixnenex.tdownloader.download.DownloadFinisher;
import it.ixnenex.tdownloader.model.PlayListGroupEntry;
import it.ixnenex.tdownloader.playlists.PlayListRepository;
import it.ixnenex.tdownloader.download2.DateFormatter;
import it.ixnenex.tdownloader.download2.FileExtensionUtils;
import it.ixnenex.tdownloader.download2.MediaDownloadHelper;
import it.ixnenex.tdownloader.download2.PreferenceStore;
import it.ixnenex.tdownloader.download2.SchedulerProvider;
import it.ixnenex.tdownloader.download2.TransferUtils;
import it.ixnenex.transfer.CloudAccountManager;
import it.ixnenex.auth.session.CloudServiceSession;
import it.ixnenex.download.DownloadTask;
import it.ixnenex.core.TransferTask;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Represents our Presenter2 (Model View Pattern)
 * charged to retrieve data from the server and sending changes when they occurs.
 * In mvp model the presenter must have the responsibility of:
 * - getting data from model (server, database etc)
 * - formatting data for the view
 */

/**
 * Rappresenta il nostro Presenter2 (Pattern Model View)
 * incaricato di recuperare i dati dal server e di inviarli quando ci sono cambiamenti.
 * Nel modello mvp il presentatore deve avere la responsabilità di:
 *  - ottenere dati dal modello (server, database, ecc.)
 *  - formattare i dati per la vista
 */
public class ArchivePresenter2 extends MvpBasePresenter<CloudArchiveView> {

    /**
     * Serves listing, search, rename, copy, move, share, delete, metadata and createFolder calls;
     * recursive downloads do not use it and instead ask downloadManager.getClient for a client
     * bound to the session.
     */
    private CloudService cloudService;
    /**
     * Supplies per-session clients, the drive manager that creates each DownloadTask, and
     * removeItem; it is also handed to MediaDownloadHelper for single-file downloads.
     */
    private CloudAccountManager downloadManager;
    /**
     * Holds only the most recent folder-load observer; every loadFolder call overwrites it, and
     * detachView disposes whatever it holds last.
     */
    private BiConsumerSingleObserver<ArchiveSection> listDisposable;
    /**
     * Set by renameItem, openItem (detailsDisposable), copyItem, moveItem and showInfo
     * (infoDisposable) in turn; each is overwritten on the next call of its method and disposed in
     * detachView.
     */
    private BiConsumerSingleObserver renameDisposable, detailsDisposable, copyDisposable, moveDisposable, infoDisposable;
    private Disposable loadDisposable;
    /**
     * Subscription of startRecursiveDownload; detachView leaves it running and only
     * cancelDownloads disposes it.
     */
    private Disposable batchDisposable;
    /**
     * Created by startSearch on every attachView and disposed in detachView, so one live search
     * stream per attached view is expected.
     */
    private Disposable searchDisposable;
    /**
     * folderLoading blocks a second loadFolder while one is in flight. busy is set by the batch
     * operations, deleteItem, showInfo and downloadItem; copyItem, moveItem, renameItem and
     * openItem only read it before starting and clear it in their callbacks.
     */
    private boolean folderLoading, busy;
    /**
     * True between the start and end of startRecursiveDownload; attachView calls notifyDataChanged
     * while it is set so a new view shows the transfer.
     */
    private boolean transferring;
    /**
     * Set when a single-file download finishes with no view attached; attachView consumes it once
     * and calls closeDialog, then resets it to false.
     */
    private boolean pendingRefresh;
    /**
     * True while downloadItems is expanding and queueing a selection; attachView calls showToast
     * while it is set.
     */
    private boolean archiving;
    /**
     * Subscription of downloadItems; only cancelBatch disposes it.
     */
    private Disposable pendingDisposable;

    /**
     * Costruttore con parametri
     */
    public ArchivePresenter2(CloudService cloudService, CloudAccountManager downloadManager) {
        this.cloudService = cloudService;
        this.downloadManager = downloadManager;
    }

    /**
     * Elenca tutti gli oggetti di una cartella, richiedendo le pagine successive finché ce ne sono
     */
    private Observable<CloudServiceObject> listAllObjects(CloudService cloudService, final String folderId) {
        // Expands one listing page into a stream of pages: it emits the current page, and when
        // isHasMore is true it requests the next page with the continuation token and applies
        // itself to that result. Because concatWith and concatMap keep order, pages arrive in
        // server order and each next request starts only after the previous page is emitted.
        // Example: pages A and B report more, C does not, so the stream is A, B, C and then
        // completes; a failed request ends the whole stream with that error.
        Function<CloudServiceListInFolderModel, Observable<CloudServiceListInFolderModel>> function = new Function<CloudServiceListInFolderModel, Observable<CloudServiceListInFolderModel>>() {
            @Override
            public Observable<CloudServiceListInFolderModel> apply(CloudServiceListInFolderModel model) throws Exception {
                final Observable<CloudServiceListInFolderModel> observable = Observable.just(model);
                if (model.isHasMore()) {
                    // Each follow-up request asks for 100 objects and passes the token the
                    // previous page returned in getDataForContinue.
                    final Single<CloudServiceListInFolderModel> more = cloudService.getListImagesInFolder(folderId, 100, model.getDataForContinue());
                    // this is the anonymous Function itself, which makes the expansion recurse
                    // page after page until a page reports no more.
                    final Observable next = more.toObservable().concatMap(this);
                    return observable.concatWith(next);
                } else {
                    return observable;
                }
            }
        };

        // The first request uses a null token so the listing starts at the beginning of the
        // folder.
        final Single<CloudServiceListInFolderModel> single = cloudService.getListImagesInFolder(folderId, 100, null);
        // concatMapIterable flattens each page's object list into single objects while keeping
        // page order, so callers see one continuous stream of folder children.
        return single.toObservable().concatMap(function).concatMapIterable(new Function<CloudServiceListInFolderModel, Iterable<CloudServiceObject>>() {
            @Override
            public Iterable<CloudServiceObject> apply(CloudServiceListInFolderModel model) throws Exception {
                return model.getCloudObjects();
            }
        });
    }

    /**
     * Associa un oggetto ad un elemento dell'archivio
     */
    private void bindItem(CloudServiceObject object, CloudArchiveItem item) {
        // Fills a view item from a cloud object: type 1 gets the TYPE_FOLDER position and every
        // other type gets TYPE_FILE, before the text fields are set.
        item.setObject(object);
        if (object.getType() == 1) {
            item.setPosition(it.ixnenex.tdownloader.archive.ArchiveEntry.TYPE_FOLDER);
        } else {
            item.setPosition(it.ixnenex.tdownloader.archive.ArchiveEntry.TYPE_FILE);
        }

        // The title holds the extension TransferUtils derives from name and mime type, while the
        // subtitle keeps the full object name.
        item.setTitle(TransferUtils.getFileExtension(object.getName(), object.getMimeType()));
        item.setSubtitle(object.getName());

        // A size is shown only when it is positive and the type is 1. Example: type 1, size 2048
        // and a modification date gives the formatted date, " - ", then the formatted size; with a
        // null date only the size remains. Every other case shows just the formatted date, and
        // getModifiedAt is passed to the formatter even when null.
        if (object.getSize() > 0 && object.getType() == 1) {
            String date = object.getModifiedAt();
            if (date != null) {
                item.setDate(DateFormatter.formatDate(date).concat(" - ").concat(TransferUtils.formatFileSize(object.getSize(), true)));
            } else {
                item.setDate(TransferUtils.formatFileSize(object.getSize(), true));
            }
        } else {
            item.setDate(DateFormatter.formatDate(object.getModifiedAt()));
        }

        // The thumbnail is set only for a non-null, non-empty URL; otherwise the item keeps
        // whatever thumbnail it already had.
        if (object.getUrlThumbFile() != null && object.getUrlThumbFile().length() > 0) {
            item.setThumbnail(object.getUrlThumbFile());
        }
    }

    /**
     * Lists the whole tree below the item through collectFiles, using rootPath plus "/" plus the
     * item name as the local base, gathers every entry into one list and then queues one download
     * per entry. ignoreElement turns the result into a Completable that completes once the
     * queueing loop has run, not when the files finish. A listing error or an IOException from the
     * path check reaches the error callback in startRecursiveDownload.
     */
    private Completable downloadRecursive(final String rootPath, final CloudArchiveItem item, final CloudService client, final CloudServiceSession session, String destination) {
        final CloudServiceObject object = item.getModel();
        String path = object.getPath();
        return collectFiles(rootPath.concat("/").concat(item.getModel().getName()), path, session, client).toList().doOnSuccess(new Consumer<List<ArchiveEntry>>() {
            @Override
            public void accept(List<ArchiveEntry> archiveEntries) throws Exception {
                Log.d("archivepresenter", "size ".concat(String.valueOf(archiveEntries.size())));
                for (final ArchiveEntry entry : archiveEntries) {
                    // By default files go to a folder under the storage directory with a hidden
                    // temp folder beside it. When destination is non-null both move to the
                    // external path from TransferUtils, with the temp folder nested inside; if
                    // that lookup throws, the defaults stay. Only the nullness of destination is
                    // used here.
                    File finalPath = new File(StorageLocator.getInstance().getStorageDirectory(), "Amerigo");
                    File finalTempPath = new File(StorageLocator.getInstance().getStorageDirectory(), ".Downloads");
                    if (destination != null) {
                        try {
                            finalPath = new File(TransferUtils.getExternalAmerigoPath(TDownloadedApplication.getInstance().getApplicationContext()));
                            finalTempPath = new File(finalPath, ".Downloads");
                        } catch (Exception ignored) {
                        }
                    }
                    // The entry's relative path is appended to the absolute root with no separator
                    // added, so it must start with "/". Example: root /storage/X and path
                    // "/Music/Live" give /storage/X/Music/Live.
                    String parent = finalPath.getAbsolutePath().concat(entry.getPath2());
                    final File parentFile = new File(parent);
                    // Both the parent folder and the final file must resolve inside the download
                    // root; otherwise a warning is logged and no task is created for that entry
                    // while the loop goes on with the next one.
                    if (!isInsideDirectory(finalPath, parentFile)
                            || !isInsideDirectory(finalPath, new File(parentFile, entry.getObject().getName()))) {
                        Log.w("archivepresenter", "skipping entry outside download folder");
                        continue;
                    }
                    // Creates the task with the object name, parent folder, account id, cloud
                    // object and temp folder; the trailing 1, true, true are passed unchanged to
                    // every task.
                    final DownloadTask newDownload = downloadManager.getDriveManager()
                            .createCloudItem(entry.getObject().getName(), parentFile, session.getAccountId(), entry.getObject(), finalTempPath, 1, true, true);
                    // Progress of each task is forwarded to the shared ConsumerHelper consumer.
                    // This subscription is not kept in any field, so disposing the outer chain
                    // does not detach it.
                    newDownload.observeProgress().subscribeOn(Schedulers.computation()).observeOn(SchedulerProvider.getInstance().ioScheduler())
                            .subscribe(ConsumerHelper.getInstanceFor(TDownloadedApplication.getInstance().getApplicationContext()).consumer());
                    // removeItem is called for the new task right after creating it; an error
                    // becomes FALSE and the result is not used.
                    downloadManager.removeItem(newDownload).subscribeOn(SchedulerProvider.getInstance().ioScheduler()).onErrorReturnItem(Boolean.FALSE).subscribe();
                }
            }
        }).ignoreElement();
    }

    /**
     * Flattens a remote folder tree into entries that pair each non-folder object with its local
     * relative path. Objects of type 2 are descended into with the path extended by their name,
     * and all others become one entry carrying the current path. flatMap lets sibling subfolder
     * listings run at the same time, so entries from different folders may interleave. Example:
     * path "/Root" and a child folder "Sub" continue at "/Root/Sub".
     */
    private Observable<ArchiveEntry> collectFiles(String path, final String folderId, final CloudServiceSession session, final CloudService client) {
        return listAllObjects(client, folderId).flatMap(new Function<CloudServiceObject, ObservableSource<ArchiveEntry>>() {
            @Override
            public ObservableSource<ArchiveEntry> apply(CloudServiceObject o) throws Exception {
                // Le sottocartelle vengono visitate ricorsivamente
                if (o.getType() == 2) {
                    String nextPath = o.getPath();
                    // Avoids a double slash at the top: when path is exactly "/", a child named
                    // "Sub" becomes "/Sub" rather than "//Sub".
                    String subPath = path.equalsIgnoreCase("/") ? path : path.concat("/");
                    return collectFiles(subPath.concat(o.getName()), nextPath, session, client);
                } else {
                    ArchiveEntry entry = new ArchiveEntry();
                    entry.setObject(o);
                    entry.setPath(path);
                    return Observable.just(entry);
                }
            }
        });
    }

    /**
     * Compares canonical paths, so "..", "." and symbolic links are resolved first. The target
     * counts as inside when it equals the base or starts with the base plus one separator.
     * Example: with base /data/dl, /data/dl/a passes but /data/dl2/a fails because the prefix
     * checked is "/data/dl/". getCanonicalPath may throw IOException, which the callers let
     * propagate.
     */
    private static boolean isInsideDirectory(File base, File target) throws IOException {
        String basePath = base.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        return targetPath.equals(basePath) || targetPath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
    }

    /**
     * Subscribes to the view's search text. Empty text clears the selection, any non-empty text
     * refreshes the list, and only texts of two or more characters reach the server after a 300 ms
     * pause. Each search result is turned into a section and shown through showDetails on the main
     * thread. Runs on every attachView.
     */
    private void startSearch() {
        // A one-element array lets the anonymous callbacks below share and replace the Disposable
        // of the latest inner search, since captured locals must stay effectively final.
        final Disposable[] inProgress = new Disposable[]{null};
        // The folder is read once when the search stream is built, so every search of this
        // subscription targets that folder until the next attach rebuilds it.
        final CloudServiceObject folder = ((CloudArchiveView) getView()).getCurrentObject();
        if (folder == null) {
            ((CloudArchiveView) getView()).getFilterText();
        } else {
            folder.getPath();
        }
        // Example of the filter: "" clears the selection and is dropped, "a" triggers refreshAll
        // and is dropped, "ab" triggers refreshAll and passes on.
        searchDisposable = ((CloudArchiveView) getView()).getSearchObservable().filter(new Predicate<String>() {
            @Override
            public boolean test(String s) throws Exception {
                if (s.length() == 0) {
                    ((CloudArchiveView) getView()).clearSelection();
                }
                if (s.length() >= 1) {
                    ((CloudArchiveView) getView()).refreshAll();
                }
                return s.length() >= 2;
            }
        }).debounce(300L, TimeUnit.MILLISECONDS, SchedulerProvider.getInstance().computationScheduler()).flatMap(new Function<String, ObservableSource<ArchiveSection>>() {
            @Override
            public ObservableSource<ArchiveSection> apply(String s) throws Exception {
                // Annulla la ricerca precedente ancora in corso
                if (inProgress[0] != null) {
                    // flatMap merges inner searches, so without disposing the previous one a slow
                    // older query could still deliver its results after a newer one and overwrite
                    // them.
                    inProgress[0].dispose();
                }
                // A failed search is replaced by a new empty model, so the error never ends the
                // outer text stream and later typing still triggers searches.
                return ArchivePresenter2.this.cloudService.searchWithText(folder, s)
                        .onErrorReturnItem(new CloudServiceListInFolderModel())
                        .toObservable()
                        .doOnSubscribe(new Consumer<Disposable>() {
                            @Override
                            public void accept(Disposable disposable) throws Exception {
                                // Records the inner search's Disposable as soon as it subscribes,
                                // so the next text can cancel it.
                                inProgress[0] = disposable;
                            }
                        }).flatMap(new Function<CloudServiceListInFolderModel, Observable<ArchiveSection>>() {
                            @Override
                            public Observable<ArchiveSection> apply(CloudServiceListInFolderModel model) throws Exception {
                                // Builds the section the same way loadFolder does: the title holds
                                // the continuation token and the expanded flag holds hasMore.
                                ArchiveSection section = new ArchiveSection();
                                List<CloudArchiveItem> items = new ArrayList<>();
                                section.setTitle(model.getDataForContinue());
                                section.setExpanded(model.isHasMore());
                                for (CloudServiceObject object : model.getCloudObjects()) {
                                    CloudArchiveItem item = new CloudArchiveItem();
                                    bindItem(object, item);
                                    items.add(item);
                                }

                                section.setItems(items);
                                return Observable.just(section);
                            }
                        });
            }
        }).subscribeOn(SchedulerProvider.getInstance().computationScheduler()).observeOn(SchedulerProvider.getInstance().mainThreadScheduler()).subscribe(new Consumer<ArchiveSection>() {
            @Override
            public void accept(ArchiveSection section) throws Exception {
                // The view may be gone by the time results arrive; otherwise the selection is
                // cleared before the new section is shown.
                if (getView() != null) {
                    ((CloudArchiveView) getView()).clearSelection();
                    ((CloudArchiveView) getView()).showDetails(section);
                }
            }
        });
    }

    /**
     * Requests setItemShared(model, true) for every selected item at once. Per-item failures are
     * turned into empty streams, so the collected list holds only the items that succeeded, and
     * the success branch passes the full input list to addItems whatever that count is. Returns at
     * once, doing nothing else, when another operation holds busy.
     */
    public void deleteItems(final ArrayList<CloudArchiveItem> items) {
        // While another operation holds busy the dialog is hidden and the request is dropped, not
        // queued.
        if (busy) {
            if (getView() != null) {
                ((CloudArchiveView) getView()).hideDialog();
            }
            return;
        }
        busy = true;
        if (getView() != null) {
            ((CloudArchiveView) getView()).showNoNetwork();
        }
        Observable.fromIterable(items).flatMap(new Function<it.ixnenex.tdownloader.archive.ArchiveEntry, Observable<CloudServiceObject>>() {
            @Override
            public Observable<CloudServiceObject> apply(it.ixnenex.tdownloader.archive.ArchiveEntry provider) throws Exception {
                return ArchivePresenter2.this.cloudService.setItemShared((CloudServiceObject) provider.getModel(), true)
                        .toObservable()
                        .onErrorResumeNext(Observable.<CloudServiceObject>empty());
            }
        }).toList().subscribeOn(SchedulerProvider.getInstance().computationScheduler()).observeOn(SchedulerProvider.getInstance().mainThreadScheduler()).subscribe(new BiConsumerSingleObserver<List<CloudServiceObject>>(new BiConsumer<List<CloudServiceObject>, Throwable>() {
            @Override
            public void accept(List<CloudServiceObject> cObjectList, Throwable throwable) throws Exception {
                // busy is cleared before the view check, so a later operation is allowed even if
                // the view went away meanwhile.
                busy = false;
                if (getView() != null) {
                    ((CloudArchiveView) getView()).hideDialog();
                }
                if (throwable != null) {
                    if (getView() != null) {
                        ((CloudArchiveView) getView()).onObjectsLoaded(cObjectList, throwable);
                    }
                } else {
                    if (getView() != null) {
                        ((CloudArchiveView) getView()).addItems(items);
                    }
                }
            }
        }));
    }

    /**
     * Ritorno dell'elenco riproduzioni liste
     */
    public List<PlayListGroupEntry> getPlayListGroups() {
        // Returns the repository's playlist list as it is.
        return PlayListRepository.getInstance().getPlayLists();
    }

    /**
     * Opens a folder with the user's sort order and without the folders-only filter.
     */
    public void openFolder(final String folderPath, int typeIndex, String tag) {
        loadFolder(folderPath, typeIndex, tag, false);
    }

    /**
     * Loads one listing page of a folder, sorted as the user chose, and shows it through
     * showDialog together with the tag; a failure calls showRetry. A second call while one is in
     * flight only calls showLoading and returns. With folderOnly the sort is forced and only type
     * 2 objects are kept.
     */
    public void loadFolder(final String folderPath, final int typeIndex, final String tag, boolean folderOnly) {
        if (folderLoading) {
            if (getView() != null) {
                ((CloudArchiveView) getView()).showLoading();
            }
            return;
        }
        folderLoading = true;
        if (getView() != null) {
            ((CloudArchiveView) getView()).hideEmptyView();
        }
        // The stored index picks one of seven field and order pairs and defaults to 0. Example: 4
        // gives SIZE descending and 5 gives LAST_MODIFIED descending; any value outside 0 to 6
        // keeps TYPE_FOLDER_FILES ascending.
        int lastIndex
                = (int) PreferenceStore.getInstance(TDownloadedApplication.getInstance().getApplicationContext(), "tdownloader_preference")
                .get("user.archive.last.order.by.files", Integer.class, 0);
        CloudService.SortField fieldType = CloudService.SortField.TYPE_FOLDER_FILES;
        CloudService.SortOrder orderType = CloudService.SortOrder.ASC;
        // Ordinamento scelto dall'utente nelle preferenze
        switch (lastIndex) {
            case 0:
                fieldType = CloudService.SortField.TYPE_FOLDER_FILES;
                orderType = CloudService.SortOrder.ASC;
                break;
            case 1:
                fieldType = CloudService.SortField.NAME;
                orderType = CloudService.SortOrder.ASC;
                break;
            case 2:
                fieldType = CloudService.SortField.NAME;
                orderType = CloudService.SortOrder.DESC;
                break;
            case 3:
                fieldType = CloudService.SortField.SIZE;
                orderType = CloudService.SortOrder.ASC;
                break;
            case 4:
                fieldType = CloudService.SortField.SIZE;
                orderType = CloudService.SortOrder.DESC;
                break;
            case 5:
                fieldType = CloudService.SortField.LAST_MODIFIED;
                orderType = CloudService.SortOrder.DESC;
                break;
            case 6:
                fieldType = CloudService.SortField.LAST_MODIFIED;
                orderType = CloudService.SortOrder.ASC;
                break;
            default:
                break;
        }
        // folderOnly ignores the user's choice and always sorts by TYPE_FOLDER_FILES ascending.
        if (folderOnly) {
            fieldType = CloudService.SortField.TYPE_FOLDER_FILES;
            orderType = CloudService.SortOrder.ASC;
        }

        SingleSource<ArchiveSection> s = cloudService.getListInFolderOrderBy(folderPath, fieldType, orderType, typeIndex, tag)
                .map(new Function<CloudServiceListInFolderModel, ArchiveSection>() {
                    @Override
                    public ArchiveSection apply(CloudServiceListInFolderModel cloudServiceListModel) throws Exception {
                        ArchiveSection section = new ArchiveSection();
                        List<CloudArchiveItem> items = new ArrayList<>();
                        section.setTitle(cloudServiceListModel.getDataForContinue());
                        section.setExpanded(cloudServiceListModel.isHasMore());
                        for (CloudServiceObject object : cloudServiceListModel.getCloudObjects()) {
                            CloudArchiveItem item = new CloudArchiveItem();
                            bindItem(object, item);
                            // In folders-only mode every object is bound but only type 2 objects
                            // are added. Example: a type 2 "A" and a type 1 "b.txt" leave just "A"
                            // in the section.
                            if (folderOnly && (folderOnly && object.getType() != 2)) {
                                continue;
                            }
                            items.add(item);
                        }
                        section.setItems(items);
                        return section;
                    }
                }).subscribeOn(SchedulerProvider.getInstance().computationScheduler()).observeOn(SchedulerProvider.getInstance().mainThreadScheduler());

        // Clears folderLoading and calls showLoading on both outcomes before branching, so another
        // load can start even if the view has gone.
        BiConsumerSingleObserver d_ = new BiConsumerSingleObserver<ArchiveSection>(new BiConsumer<ArchiveSection, Throwable>() {
            @Override
            public void accept(ArchiveSection section, Throwable throwable) throws Exception {
                folderLoading = false;
                if (getView() != null) {
                    ((CloudArchiveView) getView()).showLoading();
                }
                if (throwable != null) {
                    if (getView() != null) {
                        ((CloudArchiveView) getView()).showRetry();
                    }
                } else {
                    if (getView() != null) {
                        ((CloudArchiveView) getView()).showDialog(section, tag);
                    }
                }
            }
        });
        s.subscribe(d_);
        // The observer is stored only after subscribing; detachView disposes it to drop a result
        // that no view is waiting for.
        listDisposable = d_;
    }

    /**
     * Fetches fresh metadata for the object and on success passes it to onObjectDeleted; errors
     * are ignored and the subscription is not kept, so detachView cannot cancel it.
     */
    public void refreshObject(final CloudServiceObject object) {
        cloudService.getItemMetadata(object)
                .subscribeOn(SchedulerProvider.getInstance().computationScheduler())
                .observeOn(SchedulerProvider.getInstance().mainThreadScheduler())
                .subscribe(new BiConsumer<CloudServiceObject, Throwable>() {
                    @Override
                    public void accept(CloudServiceObject cloudServiceObject, Throwable throwable) throws Exception {
                        if (getView() != null) {
                            if (throwable == null) {
                                ((CloudArchiveView) getView()).onObjectDeleted(cloudServiceObject);
                            }
                        }
                    }
                });
    }

    /**
     * Copies the provider's model with the target object as first argument to copyItem; success
     * calls showSelected(provider) and failure calls showFailure. It checks busy but does not set
     * it, and the callback clears it on either outcome.
     */
    public void copyItem(CloudServiceSession session, final CloudServiceObject object, final it.ixnenex.tdownloader.archive.ArchiveEntry provider) {
        if (busy) {
            if (getView() != null) {
                ((CloudArchiveView) getView()).hideDialog();
            }
            return;
        }
        if (getView() != null) {
            ((CloudArchiveView) getView()).showNoNetwork();
        }
        SingleSource<CloudServiceObject> s =
                cloudService.copyItem(object, (CloudServiceObject) provider.getModel())
                        .subscribeOn(SchedulerProvider.getInstance().computationScheduler())
                        .observeOn(SchedulerProvider.getInstance().mainThreadScheduler());
        BiConsumerSingleObserver d_ = new BiConsumerSingleObserver<CloudServiceObject>(new BiConsumer<CloudServiceObject, Throwable>() {
            @Override
            public void accept(CloudServiceObject cloudServiceObject, Throwable throwable) throws Exception {
                busy = false;
                if (getView() != null) {
                    ((CloudArchiveView) getView()).hideDialog();
                }
                if (throwable != null) {
                    if (getView() != null) {
                        ((CloudArchiveView) getView()).showFailure(throwable);
                    }
                } else {
                    if (getView() != null) {
                        ((CloudArchiveView) getView()).showSelected(provider);
                    }
                }
            }
        });
        s.subscribe(d_);
        copyDisposable = d_;
    }

    /**
     * Copies every item at the same time through copyItem(object, model). Per-item failures are
     * dropped, so the success branch calls replaceItems with the full input list even when only
     * some copies succeeded. The error branch is reached only for a failure outside the per-item
     * copies.
     */
    public void copyItems(CloudServiceSession session, final CloudServiceObject object, final ArrayList<CloudArchiveItem> items) {
        if (busy) {
            if (getView() != null) {
                ((CloudArchiveView) getView()).hideDialog();
            }
            return;
        }
        busy = true;
        if (getView() != null) {
            ((CloudArchiveView) getView()).showNoNetwork();
        }
        Observable.fromIterable(items).flatMap(new Function<it.ixnenex.tdownloader.archive.ArchiveEntry, Observable<CloudServiceObject>>() {
            @Override
            public Observable<CloudServiceObject> apply(it.ixnenex.tdownloader.archive.ArchiveEntry provider) throws Exception {
                return cloudService.copyItem(object, (CloudServiceObject) provider.getModel())
                        .toObservable()
                        .onErrorResumeNext(Observable.<CloudServiceObject>empty());
            }
        }).toList().subscribeOn(SchedulerProvider.getInstance().computationScheduler()).observeOn(SchedulerProvider.getInstance().mainThreadScheduler()).subscribe(new BiConsumerSingleObserver<List<CloudServiceObject>>(new BiConsumer<List<CloudServiceObject>, Throwable>() {
            @Override
            public void accept(List<CloudServiceObject> cloudServiceObjects, Throwable throwable) throws Exception {
                busy = false;
                if (getView() != null) {
                    ((CloudArchiveView) getView()).hideDialog();
                }
                if (throwable != null) {
                    if (getView() != null) {
                        ((CloudArchiveView) getView()).onItemsCopyFailed(cloudServiceObjects, throwable);
                    }
                } else {
                    if (getView() != null) {
                        ((CloudArchiveView) getView()).replaceItems(items);
                    }
                }
            }
        }));

    }

    @Override
    public void detachView(boolean attached) {
        super.detachView(attached);
        // On detach, a running folder load or busy operation is left alone and nothing is
        // disposed; its callback later checks getView() for null. Only when idle are the flags reset and
        // the stored subscriptions disposed. batchDisposable and pendingDisposable are never
        // disposed here, only by cancelDownloads and cancelBatch.
        if (!attached) {
            if (folderLoading) {
                if (getView() != null) {
                    ((CloudArchiveView) getView()).showLoading();
                }
                return;
            }
            if (busy) {
                if (getView() != null) {
                    ((CloudArchiveView) getView()).hideDialog();
                }
                return;
            }
            // Reached only when neither flag is set, so from here on every stored operation
            // subscription is disposed.
            folderLoading = false;
            busy = false;
            if (listDisposable != null) {
                listDisposable.dispose();
            }
            if (renameDisposable != null) {
                renameDisposable.dispose();
            }
            if (detailsDisposable != null) {
                detailsDisposable.dispose();
            }
            if (moveDisposable != null) {
                moveDisposable.dispose();
            }
            if (copyDisposable != null) {
                copyDisposable.dispose();
            }
            if (infoDisposable != null) {
                infoDisposable.dispose();
            }
            // startSearch subscribes again on every attachView; when this method returns early
            // because of folderLoading or busy, the old search subscription stays live while the
            // next attach adds another one.
            if (searchDisposable != null) {
                searchDisposable.dispose();
            }
            if (loadDisposable != null) {
                loadDisposable.dispose();
            }
        }
    }

    /**
     * Strips an extension from the new name by cutting at FileExtensionUtils.extensionIndex,
     * renames on the io scheduler, updates the local item in place and calls addItem on success.
     * It checks busy without setting it; the callback clears it either way.
     */
    public void renameItem(final CloudArchiveItem i, String name) {
        if (busy) {
            if (getView() != null) {
                ((CloudArchiveView) getView()).hideDialog();
            }
            return;
        }
        if (getView() != null) {
            ((CloudArchiveView) getView()).showNoNetwork();
        }
        if (FileExtensionUtils.hasExtension(name)) {
            int extensionIndex = FileExtensionUtils.extensionIndex(name);
            name = name.substring(0, extensionIndex);
        }

        final String finalName = name;
        Single<CloudArchiveItem> s = null;
        // The map runs before observeOn, so the in-place update of the item happens off the main
        // thread and only the callback runs on it.
        s = cloudService.renameItem(i.getModel(), finalName)
                .subscribeOn(Schedulers.io())
                .map(new Function<CloudServiceObject, CloudArchiveItem>() {
                    @Override
                    public CloudArchiveItem apply(CloudServiceObject object) throws Exception {
                        // The local item is updated in place with the name, path and id returned by
                        // the server, not with finalName, and with its addresses where it has them.
                        i.getModel().setName(object.getName());
                        i.getModel().setPath(object.getPath());
                        i.getModel().setId(object.getId());
                        if (object.getUrlShowOrStream() != null) i.getModel().setUrlShowOrStream(object.getUrlShowOrStream());
                        if (object.getUrlThumbFile() != null) i.getModel().setUrlThumbFile(object.getUrlThumbFile());
                        i.setSubtitle(object.getName());
                        return i;
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(SchedulerProvider.getInstance().mainThreadScheduler());
        // The callback passes the captured item i, not the mapped value, to addItem; both are the
        // same object after a successful map.
        BiConsumerSingleObserver d_ = new BiConsumerSingleObserver<CloudArchiveItem>(new BiConsumer<CloudArchiveItem, Throwable>() {
            @Override
            public void accept(final CloudArchiveItem cloudArchiveItem, Throwable throwable) throws Exception {
                busy = false;
                if (getView() != null) {
                    ((CloudArchiveView) getView()).hideDialog();
                }
                if (throwable != null) {
                    if (getView() != null) {
                        ((CloudArchiveView) getView()).showFailure(throwable);
                    }
                } else {
                    if (getView() != null) {
                        ((CloudArchiveView) getView()).addItem(i);
                    }
                }
            }
        });
        s.subscribe(d_);
        renameDisposable = d_;
    }

    /**
     * Starts a download to the public folder through MediaDownloadHelper. A call while busy
     * returns silently without touching the view. busy stays set until taskUpdateListener sees
     * status 1005 and its finisher reports back, or status 1006.
     */
    public void downloadItem(final CloudArchiveItem item, final CloudServiceSession session) {
        if (busy) {
            return;
        }
        busy = true;
        if (getView() != null) {
            ((CloudArchiveView) getView()).showNotification();
        }
        MediaDownloadHelper.startDownloadToPublicFolder(item, session, taskUpdateListener);
    }

    /**
     * Creates a playlist track from the cloud object; the Boolean result is passed to
     * setRefreshing and an error is only logged. The subscription is not kept.
     */
    public void addToPlaylist(it.ixnenex.tdownloader.archive.ArchiveEntry provider, CloudServiceSession session, PlayListGroupEntry group) {
        MediaDownloadHelper.createTrackFromCloudObject((CloudServiceObject) provider.getModel(), session, group)
                .subscribeOn(SchedulerProvider.getInstance().computationScheduler())
                .observeOn(SchedulerProvider.getInstance().mainThreadScheduler())
                .subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean b) throws Exception {
                        if (getView() != null) {
                            ((CloudArchiveView) getView()).setRefreshing(b);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        Log.e("archivepresenter", "add to playlist failed", throwable);
                    }
                });
    }

    /**
     * Creates tracks for every item at the same time and collects their Booleans in completion
     * order. An error calls showWelcome and stops there. Otherwise closeView is called only when
     * the first collected value is false, and showPlaylistUpdated always follows. Example: [false,
     * true] calls closeView, [true, false] does not, and an empty list skips it.
     */
    public void addAllToPlaylist(ArrayList<CloudArchiveItem> items, final PlayListGroupEntry group, final CloudServiceSession session) {
        Observable.fromIterable(items).flatMap(new Function<CloudArchiveItem, ObservableSource<Boolean>>() {
            @Override
            public ObservableSource<Boolean> apply(CloudArchiveItem item) throws Exception {
                return MediaDownloadHelper.createTrackFromCloudObject(item.getModel(), session, group).toObservable();
            }
        }).toList().subscribeOn(SchedulerProvider.getInstance().computationScheduler())
                .observeOn(SchedulerProvider.getInstance().mainThreadScheduler())
                .subscribe(new BiConsumer<List<Boolean>, Throwable>() {
                    @Override
                    public void accept(List<Boolean> o, Throwable throwable) throws Exception {
                        if (getView() != null) {
                            if (throwable != null) {
                                ((CloudArchiveView) getView()).showWelcome();
                                return;
                            }
                            Iterator<Boolean> iterator = o.iterator();
                            if (iterator.hasNext() && !iterator.next()) {
                                ((CloudArchiveView) getView()).closeView();
                            }
                            ((CloudArchiveView) getView()).showPlaylistUpdated();
                        }
                    }
                });
    }

    @Override
    public void attachView(CloudArchiveView view) {
        super.attachView(view);
        if (pendingRefresh) {
            pendingRefresh = false;
            if (getView() != null) {
                ((CloudArchiveView) getView()).closeDialog();
            }
        }
        if (transferring && getView() != null) {
            ((CloudArchiveView) getView()).notifyDataChanged();
        }
        if (archiving && getView() != null) {
            ((CloudArchiveView) getView()).showToast();
        }
        if (busy && getView() != null) {
            ((CloudArchiveView) getView()).showNoNetwork();
        }
        startSearch();
    }

    /**
     * Disposing suppresses the Completable's callbacks, so clearing transferring here is what
     * allows a new recursive download. Tasks the queueing loop already created are left as they
     * are. If no subscription was ever stored, the flag is left as it is.
     */
    public void cancelDownloads() {
        if (batchDisposable != null) {
            batchDisposable.dispose();
            transferring = false;
        }
    }

    /**
     * Same as cancelDownloads, for downloadItems: disposing skips the final callback, so archiving
     * is reset here, and tasks already queued keep running.
     */
    public void cancelBatch() {
        if (pendingDisposable != null) {
            pendingDisposable.dispose();
            archiving = false;
        }
    }

    /**
     * Moves the provider's model with the target object as first argument to moveItem; success
     * calls showOptions(provider) and failure calls showFailure. Like copyItem it reads busy
     * without setting it and its callback clears it.
     */
    public void moveItem(CloudServiceSession session, final CloudServiceObject object, final it.ixnenex.tdownloader.archive.ArchiveEntry provider) {
        if (busy) {
            if (getView() != null) {
                ((CloudArchiveView) getView()).hideDialog();
            }
            return;
        }
        if (getView() != null) {
            ((CloudArchiveView) getView()).showNoNetwork();
        }
        SingleSource<CloudServiceObject> s =
                cloudService.moveItem(object, (CloudServiceObject) provider.getModel())
                        .subscribeOn(SchedulerProvider.getInstance().computationScheduler())
                        .observeOn(SchedulerProvider.getInstance().mainThreadScheduler());
        BiConsumerSingleObserver d_ = new BiConsumerSingleObserver<CloudServiceObject>(new BiConsumer<CloudServiceObject, Throwable>() {
            @Override
            public void accept(CloudServiceObject cloudServiceObject, Throwable throwable) throws Exception {
                busy = false;
                if (getView() != null) {
                    ((CloudArchiveView) getView()).hideDialog();
                }
                if (throwable != null) {
                    if (getView() != null) {
                        ((CloudArchiveView) getView()).showFailure(throwable);
                    }
                } else {
                    if (getView() != null) {
                        ((CloudArchiveView) getView()).showOptions(provider);
                    }
                }
            }
        });
        s.subscribe(d_);
        moveDisposable = d_;
    }

    /**
     * Moves every item at the same time, dropping per-item failures, and sets busy for the
     * duration. The outcome is judged by count in the success branch.
     */
    public void moveItems(CloudServiceSession session, final CloudServiceObject object, final ArrayList<CloudArchiveItem> items) {
        if (busy) {
            if (getView() != null) {
                ((CloudArchiveView) getView()).hideDialog();
            }
            return;
        }
        busy = true;
        if (getView() != null) {
            ((CloudArchiveView) getView()).showNoNetwork();
        }
        Observable.fromIterable(items).flatMap(new Function<it.ixnenex.tdownloader.archive.ArchiveEntry, Observable<CloudServiceObject>>() {
            @Override
            public Observable<CloudServiceObject> apply(it.ixnenex.tdownloader.archive.ArchiveEntry provider) throws Exception {
                return cloudService.moveItem(object, (CloudServiceObject) provider.getModel())
                        .toObservable()
                        .onErrorResumeNext(Observable.<CloudServiceObject>empty());
            }
        }).toList().subscribeOn(SchedulerProvider.getInstance().computationScheduler()).observeOn(SchedulerProvider.getInstance().mainThreadScheduler()).subscribe(new BiConsumerSingleObserver<List<CloudServiceObject>>(new BiConsumer<List<CloudServiceObject>, Throwable>() {
            @Override
            public void accept(List<CloudServiceObject> cloudServiceObjects, Throwable throwable) throws Exception {
                busy = false;
                if (getView() != null) {
                    ((CloudArchiveView) getView()).hideDialog();
                }
                if (throwable != null) {
                    if (getView() != null) {
                        ((CloudArchiveView) getView()).onItemsMoveFailed(cloudServiceObjects, throwable);
                    }
                } else {
                    // Alcuni spostamenti sono falliti
                    if (cloudServiceObjects.size() < items.size()) {
                        if (getView() != null) {
                            ((CloudArchiveView) getView()).onItemsMoveFailed(cloudServiceObjects, throwable);
                        }
                    } else {
                        if (getView() != null) {
                            ((CloudArchiveView) getView()).showItems(items);
                        }
                    }
                }
            }
        }));
    }

    /**
     * Hands one file to MediaDownloadHelper with no busy check. When the completion action runs
     * and no view is attached, pendingRefresh is set so the next attachView calls closeDialog
     * instead.
     */
    public void downloadFile(final String rootPath, final CloudArchiveItem item, final CloudServiceSession session, String destination) {
        MediaDownloadHelper.startDownloadToAmerigo(rootPath, item, session, downloadManager, new Action() {
            @Override
            public void run() throws Exception {
                if (getView() != null)
                    ((CloudArchiveView) getView()).closeDialog();
                else
                    pendingRefresh = true;
            }
        }, destination);
    }

    /**
     * Starts a recursive download of one folder item. A call while one runs only hides the dialog.
     * The client is obtained for the session first; if that throws, the flag is reset and
     * showFailure is called before anything is queued. Completion hides the dialog and errors call
     * showFailure; both clear transferring.
     */
    public void startRecursiveDownload(String rootPath, CloudArchiveItem item, CloudServiceSession session, String destination) {
        if (transferring) {
            if (getView() != null)
                ((CloudArchiveView) getView()).hideDialog();
            return;
        }
        transferring = true;
        if (getView() != null)
            ((CloudArchiveView) getView()).notifyDataChanged();
        CloudService client = null;
        try {
            client = downloadManager.getClient(session);
        } catch (Exception e) {
            e.printStackTrace();
            transferring = false;
            if (getView() != null)
                ((CloudArchiveView) getView()).showFailure(e);
            return;
        }
        // The listing and queueing run on the io scheduler and the callbacks on the main thread;
        // the subscription is kept so cancelDownloads can stop it.
        batchDisposable = downloadRecursive(rootPath, item, client, session, destination)
                .subscribeOn(SchedulerProvider.getInstance().ioScheduler())
                .observeOn(SchedulerProvider.getInstance().mainThreadScheduler())
                .subscribe(
                new Action() {
                    @Override
                    public void run() throws Exception {
                        transferring = false;
                        if (getView() != null)
                            ((CloudArchiveView) getView()).hideDialog();
                    }
                },
                new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable e) throws Exception {
                        transferring = false;
                        if (e != null) {
                            if (getView() != null)
                                ((CloudArchiveView) getView()).showFailure(e);
                        }
                    }
                }
        );
    }

    /**
     * Downloads a selection: items whose kind is TYPE_FILE are expanded through collectFiles under
     * rootPath plus their name, using their path as the folder id, and every other item becomes
     * one entry placed directly at rootPath. All entries are gathered into one list and then
     * queued like downloadRecursive does, with the same default and external target folders and
     * the same inside-root check. archiving guards against overlap and clears on either outcome.
     */
    public void downloadItems(final String rootPath, final ArrayList<CloudArchiveItem> items, final CloudServiceSession session, String destination) {
        if (archiving) {
            if (getView() != null) {
                ((CloudArchiveView) getView()).hideDialog();
            }
            return;
        }
        archiving = true;
        if (getView() != null) {
            ((CloudArchiveView) getView()).notifyDataChanged();
        }
        final CloudService client;
        try {
            client = downloadManager.getClient(session);
        } catch (Exception e) {
            e.printStackTrace();
            archiving = false;
            if (getView() != null) {
                ((CloudArchiveView) getView()).showFailure(e);
            }
            return;
        }
        // just plus flatMapIterable emits the items one by one; flatMap below lets the expansions
        // of different items run at the same time.
        pendingDisposable = Observable.just(items).flatMapIterable(new Function<ArrayList<CloudArchiveItem>, Iterable<CloudArchiveItem>>() {
            @Override
            public Iterable<CloudArchiveItem> apply(ArrayList<CloudArchiveItem> cloudArchiveItems) throws Exception {
                return cloudArchiveItems;
            }
        }).flatMap(new Function<CloudArchiveItem, Observable<ArchiveEntry>>() {
            @Override
            public Observable<ArchiveEntry> apply(CloudArchiveItem item) throws Exception {
                Log.d("archivepresenter", item.getModel().getPath());
                String path = item.getModel().getPath();
                if (item.getKind() == it.ixnenex.tdownloader.archive.ArchiveEntry.TYPE_FILE) {
                    return collectFiles(rootPath.concat("/").concat(item.getModel().getName()), path, session, client);
                } else {
                    ArchiveEntry entry = new ArchiveEntry();
                    entry.setObject(item.getModel());
                    // Such an entry keeps rootPath as its relative folder, so the file lands at
                    // the download root joined with rootPath.
                    entry.setPath(rootPath);
                    return Observable.just(entry);
                }
            }
        }).toList().doOnSuccess(new Consumer<List<ArchiveEntry>>() {
            @Override
            public void accept(List<ArchiveEntry> archiveEntries) throws Exception {
                for (final ArchiveEntry entry : archiveEntries) {
                    File finalPath = new File(StorageLocator.getInstance().getStorageDirectory(), "Amerigo");
                    File finalTempPath = new File(StorageLocator.getInstance().getStorageDirectory(), ".Downloads");
                    if (destination != null) {
                        try {
                            finalPath = new File(TransferUtils.getExternalAmerigoPath(TDownloadedApplication.getInstance().getApplicationContext()));
                            finalTempPath = new File(finalPath, ".Downloads");
                        } catch (Exception ignored) {
                        }
                    }
                    // Same path building as in downloadRecursive: the relative path is appended
                    // without a separator and then checked against the root before a task is
                    // created.
                    String parent = finalPath.getAbsolutePath().concat(entry.getPath2());

                    final File parentFile = new File(parent);
                    if (!isInsideDirectory(finalPath, parentFile)
                            || !isInsideDirectory(finalPath, new File(parentFile, entry.getObject().getName()))) {
                        Log.w("archivepresenter", "skipping entry outside download folder");
                        continue;
                    }
                    final DownloadTask newDownload = downloadManager.getDriveManager()
                            .createCloudItem(entry.getObject().getName(), parentFile, session.getAccountId(), entry.getObject(), finalTempPath, 1
                                    , true, true);
                    // Unlike downloadRecursive, progress here is both subscribed and observed on
                    // the computation scheduler.
                    newDownload.observeProgress().subscribeOn(SchedulerProvider.getInstance().computationScheduler()).observeOn(SchedulerProvider.getInstance().computationScheduler())
                            .subscribe(ConsumerHelper.getInstanceFor(TDownloadedApplication.getInstance().getApplicationContext()).consumer());
                    downloadManager.removeItem(newDownload).subscribeOn(SchedulerProvider.getInstance().computationScheduler()).onErrorReturnItem(Boolean.FALSE).subscribe();
                }
            }
        }).subscribeOn(SchedulerProvider.getInstance().computationScheduler())
                .observeOn(SchedulerProvider.getInstance().mainThreadScheduler())
                .subscribe(new BiConsumer<List<ArchiveEntry>, Throwable>() {
                    @Override
                    public void accept(List<ArchiveEntry> archiveEntries, Throwable throwable) throws Exception {
                        // Cleared first so a new selection download can start whatever the outcome
                        // or the view state.
                        archiving = false;
                        if (throwable != null) {
                            if (getView() != null) {
                                ((CloudArchiveView) getView()).showFailure(throwable);
                            }
                        } else {
                            if (getView() != null) {
                                ((CloudArchiveView) getView()).hideDialog();
                            }
                        }
                    }
                });
    }

    /**
     * Calls createFolder(object, parameter) while holding busy and binds the returned object to a
     * new item. Success passes that item to removeItem and failure calls showFailure. observeOn
     * comes before map, so bindItem runs on the main thread here.
     */
    public void showInfo(CloudServiceObject object, String parameter) {
        if (busy) {
            if (getView() != null) {
                ((CloudArchiveView) getView()).hideDialog();
            }
            return;
        }
        busy = true;
        if (getView() != null) {
            ((CloudArchiveView) getView()).showNoNetwork();
        }
        SingleSource<CloudArchiveItem> s = null;
        s = cloudService.createFolder(object, parameter)
                .subscribeOn(SchedulerProvider.getInstance().computationScheduler())
                .observeOn(SchedulerProvider.getInstance().mainThreadScheduler())
                .map(new Function<CloudServiceObject, CloudArchiveItem>() {
                    @Override
                    public CloudArchiveItem apply(CloudServiceObject object) throws Exception {
                        CloudArchiveItem item = new CloudArchiveItem();
                        bindItem(object, item);
                        item.setObject(object);
                        return item;
                    }
                });
        BiConsumerSingleObserver d_ = new BiConsumerSingleObserver<CloudArchiveItem>(new BiConsumer<CloudArchiveItem, Throwable>() {
            @Override
            public void accept(CloudArchiveItem cloudArchiveItem, Throwable throwable) throws Exception {
                busy = false;
                if (getView() != null) {
                    ((CloudArchiveView) getView()).hideDialog();
                }
                if (throwable != null) {
                    if (getView() != null) {
                        ((CloudArchiveView) getView()).showFailure(throwable);
                    }
                } else {
                    if (getView() != null) {
                        ((CloudArchiveView) getView()).removeItem(cloudArchiveItem);
                    }
                }
            }
        });
        s.subscribe(d_);
        infoDisposable = d_;
    }

    /**
     * Runs checkExistence for the provider's model; any error calls showContent and any success
     * calls hideContent, whatever Boolean arrived. The subscription is not kept.
     */
    public void verifyItem(String title, final it.ixnenex.tdownloader.archive.ArchiveEntry provider, CloudServiceSession session) {
        checkExistence(title, (CloudServiceObject) provider.getModel(), session)
                .subscribeOn(SchedulerProvider.getInstance().computationScheduler())
                .observeOn(SchedulerProvider.getInstance().mainThreadScheduler())
                .subscribe(new BiConsumer<Boolean, Throwable>() {
                    @Override
                    public void accept(Boolean b, Throwable throwable) throws Exception {
                        if (getView() != null) {
                            if (throwable != null) {
                                ((CloudArchiveView) getView()).showContent();
                            } else {
                                ((CloudArchiveView) getView()).hideContent();
                            }
                        }
                    }
                });
    }

    /**
     * Looks up the playlist group by title, then creates tracks for all items at the same time.
     * The outcome is handled exactly as in addAllToPlaylist, and a failed lookup also ends in
     * showWelcome.
     */
    public void verifyItems(String title, final ArrayList<CloudArchiveItem> items, final CloudServiceSession session) {
        MediaDownloadHelper.findPlayListGroup(title).flatMapObservable(new Function<PlayListGroupEntry, ObservableSource<Boolean>>() {
            @Override
            public ObservableSource<Boolean> apply(final PlayListGroupEntry entry) throws Exception {
                return Observable.fromIterable(items).flatMap(new Function<CloudArchiveItem, ObservableSource<Boolean>>() {
                    @Override
                    public ObservableSource<Boolean> apply(CloudArchiveItem item) throws Exception {
                        return MediaDownloadHelper.createTrackFromCloudObject(item.getModel(), session, entry).toObservable();
                    }
                });
            }
        }).toList().subscribeOn(SchedulerProvider.getInstance().computationScheduler()).observeOn(SchedulerProvider.getInstance().mainThreadScheduler()).
                subscribe(new BiConsumer<List<Boolean>, Throwable>() {
                    @Override
                    public void accept(List<Boolean> o, Throwable throwable) throws Exception {
                        if (getView() != null) {
                            if (throwable != null) {
                                ((CloudArchiveView) getView()).showWelcome();
                                return;
                            }
                            Iterator<Boolean> iterator = o.iterator();
                            if (iterator.hasNext() && !iterator.next()) {
                                ((CloudArchiveView) getView()).closeView();
                            }
                            ((CloudArchiveView) getView()).showPlaylistUpdated();
                        }
                    }
                });
    }

    /**
     * The Boolean it returns is the one createTrackFromCloudObject yields after findPlayListGroup
     * resolves the group; a failed lookup fails the Single without any track being created.
     */
    Single<Boolean> checkExistence(String title, final CloudServiceObject object, final CloudServiceSession session) {
        return MediaDownloadHelper.findPlayListGroup(title).flatMap(new Function<PlayListGroupEntry, SingleSource<Boolean>>() {
            @Override
            public SingleSource<Boolean> apply(PlayListGroupEntry entry) throws Exception {
                return MediaDownloadHelper.createTrackFromCloudObject(object, session, entry);
            }
        });
    }

    /**
     * Calls deleteItem(object, false) while holding busy; success passes the returned object to
     * onObjectSelected and failure goes to handleError. The subscription is not kept, so
     * detachView cannot cancel it.
     */
    public void deleteItem(final CloudServiceObject object) {
        if (busy) {
            if (getView() != null) {
                ((CloudArchiveView) getView()).hideDialog();
            }
            return;
        }
        busy = true;
        if (getView() != null) {
            ((CloudArchiveView) getView()).showNoNetwork();
        }
        cloudService.deleteItem(object, false).subscribeOn(SchedulerProvider.getInstance().computationScheduler()).observeOn(SchedulerProvider.getInstance().mainThreadScheduler())
                .subscribe(new BiConsumer<CloudServiceObject, Throwable>() {
                    @Override
                    public void accept(CloudServiceObject cloudServiceObject, Throwable throwable) throws Exception {
                        busy = false;
                        if (getView() != null) {
                            ((CloudArchiveView) getView()).hideDialog();
                        }
                        if (throwable != null) {
                            if (getView() != null) {
                                ((CloudArchiveView) getView()).handleError(throwable);
                            }
                        } else {
                            if (getView() != null) {
                                ((CloudArchiveView) getView()).onObjectSelected(cloudServiceObject);
                            }
                        }
                    }
                });
    }

    /**
     * Requests setItemShared(model, true) on the io scheduler; success calls updateItem(provider,
     * position) and failure calls showFailure. Reads busy without setting it and clears it in the
     * callback; the observer is kept for detachView.
     */
    public void openItem(final it.ixnenex.tdownloader.archive.ArchiveEntry provider, final int position) {
        if (busy) {
            if (getView() != null) {
                ((CloudArchiveView) getView()).hideDialog();
            }
            return;
        }
        if (getView() != null) {
            ((CloudArchiveView) getView()).showNoNetwork();
        }
        SingleSource<CloudServiceObject> s = cloudService.setItemShared((CloudServiceObject) provider.getModel(), true)
                .subscribeOn(Schedulers.io())
                .observeOn(SchedulerProvider.getInstance().mainThreadScheduler());
        BiConsumerSingleObserver d_ = new BiConsumerSingleObserver<CloudServiceObject>(new BiConsumer<CloudServiceObject, Throwable>() {
            @Override
            public void accept(CloudServiceObject cloudServiceObject, Throwable throwable) throws Exception {
                busy = false;
                if (getView() != null) {
                    ((CloudArchiveView) getView()).hideDialog();
                }
                if (throwable != null) {
                    if (getView() != null) {
                        ((CloudArchiveView) getView()).showFailure(throwable);
                    }
                } else {
                    if (getView() != null) {
                        ((CloudArchiveView) getView()).updateItem(provider, position);
                    }
                }
            }
        });
        s.subscribe(d_);
        detailsDisposable = d_;
    }

    /**
     * Pairs a cloud object with the local relative folder it should be written to. Inside this
     * class the simple name ArchiveEntry means this inner class, which is why the package class of
     * the same name is always written fully qualified.
     */
    private class ArchiveEntry implements Serializable {

        private CloudServiceObject object;
        private String path;

        public CloudServiceObject getObject() {
            return object;
        }

        public String getPath2() {
            return path;
        }

        public void setObject(CloudServiceObject o) {
            object = o;
        }

        public void setPath(String p) {
            path = p;
        }
    }

    /**
     * Reacts to task status updates from downloadItem. Status 1005 builds the final file name, the
     * URL and the parent folder and runs a DownloadFinisher, whose two callbacks clear busy and
     * update the view; status 1006 clears busy at once. Every other status is only logged.
     * Example: an object named "track" with no extension, for which TransferUtils yields "mp3", is
     * finished as "track.mp3", while "song.ogg" keeps its name.
     */
    private Consumer<TransferTask> taskUpdateListener = new Consumer<TransferTask>() {
        @Override
        public void accept(final TransferTask task) throws Exception {
            Log.d("cloudpresenter", "task updates: " + task.getItem().getState());
            if (task.getStatus() == 1005) {
                DownloadTask finishedDownload = (DownloadTask) task;
                boolean hasExtension = FileExtensionUtils.hasExtension(finishedDownload.getCloudObject().getName());
                String name = finishedDownload.getCloudObject().getName();
                String newName;
                if (!hasExtension) {
                    String extension = TransferUtils.getFileExtension(finishedDownload.getCloudObject().getName(), finishedDownload.getCloudObject().getMimeType());
                    newName = name.concat(".").concat(extension);
                } else {
                    newName = name;
                }
                String finalName = newName;
                // The URL passed to the finisher joins the task's file name and URL with "/", and
                // the folder is the parent of the downloaded file.
                String finalUrl = finishedDownload.getFileName().concat("/").concat(finishedDownload.getUrl());
                String finePath = finishedDownload.getFile().getParentFile().getAbsolutePath();
                DownloadFinisher finisher = new DownloadFinisher(task, finalUrl, finePath, finalName, finalName, finishedDownload.getCloudObject().getMimeType(), TransferUtils.getFileExtension(finishedDownload.getCloudObject().getName(), finishedDownload.getCloudObject().getMimeType()), ConsumerHelper.getInstance());
                finisher.setListener(new DownloadFinisher.FinishListener() {
                    @Override
                    public void onFinished(final File file, final String fileName) {
                        // Wrapping the update in a Completable on the main thread scheduler moves
                        // the busy reset and the view calls onto that scheduler, whichever thread
                        // the finisher calls back on.
                        Completable.fromAction(new Action() {
                            @Override
                            public void run() throws Exception {
                                busy = false;
                                if (getView() != null) {
                                    ((CloudArchiveView) getView()).showEmpty();
                                    ((CloudArchiveView) getView()).onFileDownloaded(file, fileName);
                                }
                            }
                        }).subscribeOn(SchedulerProvider.getInstance().mainThreadScheduler()).observeOn(SchedulerProvider.getInstance().mainThreadScheduler()).subscribe();
                    }

                    @Override
                    public void onFailed() {
                        Completable.fromAction(new Action() {
                            @Override
                            public void run() throws Exception {
                                busy = false;
                                if (getView() != null) {
                                    ((CloudArchiveView) getView()).showEmpty();
                                    ((CloudArchiveView) getView()).hideLoading();
                                }
                            }
                        }).subscribeOn(SchedulerProvider.getInstance().mainThreadScheduler()).observeOn(SchedulerProvider.getInstance().mainThreadScheduler()).subscribe();
                    }
                });
                finisher.start();
            } else if (task.getStatus() == 1006) {
                // Same main-thread reset as the finisher's failure path: busy is cleared, the
                // empty view is shown and loading is hidden.
                Completable.fromAction(new Action() {
                    @Override
                    public void run() throws Exception {
                        busy = false;
                        if (getView() != null) {
                            ((CloudArchiveView) getView()).showEmpty();
                            ((CloudArchiveView) getView()).hideLoading();
                        }
                    }
                }).subscribeOn(SchedulerProvider.getInstance().mainThreadScheduler()).observeOn(SchedulerProvider.getInstance().mainThreadScheduler()).subscribe();
            }
        }
    };

}
