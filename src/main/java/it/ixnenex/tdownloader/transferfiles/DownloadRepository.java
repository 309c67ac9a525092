package it.ixnenex.tdownloader.transferfiles;

import i.a.b;
import i.a.Single;

import io.realm.RealmQuery;
import io.realm.b0;
import io.realm.y;

import it.ixnenex.tdownloader.TDownloadedApplication;
import it.ixnenex.tdownloader.download.DownloadRecord;
import it.ixnenex.tdownloader.model.TDownloaderDownloadItem;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Reads and writes DownloadRecord and TDownloaderDownloadItem objects in Realm. Each operation
 * opens its own Realm and closes it in finally, whatever the outcome.
 */
public class DownloadRepository {

    private static DownloadRepository instance;

    private DownloadRepository() {
    }

    /**
     * Accepts null because opening the Realm can throw before realm is assigned.
     */
    private void closeRealm(y realm){
        if (realm != null) {
            realm.close();
        }
    }

    /**
     * Created on the first call.
     */
    public static DownloadRepository getInstance() {
        if (instance == null) {
            instance = new DownloadRepository();
        }

        return instance;
    }

    // MARK: - DownloadRecord

    public Single<DownloadRecord> saveModel(DownloadRecord model) {
        return saveModelWithConfig(model, null);
    }

    /**
     * A null realmConfig uses the application's Realm configuration; otherwise the given one is
     * used.
     */
    public Single<DownloadRecord> saveModelWithConfig(DownloadRecord model, b0 realmConfig) {
        return Single.e(emitter -> {
            y realm = null;
            try {
                realm = (realmConfig == null)
                        ? y.N0(TDownloadedApplication.getInstance().getRealm())
                        : y.N0(realmConfig);

                realm.K0(realm1 -> realm1.C0(model));
                // Emits the caller's own model object, not one read back from Realm.
                emitter.onSuccess(model);
            } catch (Exception e) {
                emitter.onError(e);
            }finally {
                closeRealm(realm);
            }
        });
    }

    // MARK: - TDownloaderDownloadItem

    public Single<TDownloaderDownloadItem> saveItem(TDownloaderDownloadItem item) {
        return saveItemWithConfig(item, null);
    }

    /**
     * Same contract as saveModelWithConfig, for download items.
     */
    public Single<TDownloaderDownloadItem> saveItemWithConfig(TDownloaderDownloadItem item, b0 realmConfig) {
        return Single.e(emitter -> {
            y realm = null;

            try {
                realm = (realmConfig == null)
                        ? y.N0(TDownloadedApplication.getInstance().getRealm())
                        : y.N0(realmConfig);

                realm.K0(realm1 -> realm1.C0(item));
                emitter.onSuccess(item);
            } catch (Exception e) {
                emitter.onError(e);
            }finally {
                closeRealm(realm);
            }
        });
    }

    /**
     * Removes the item's segment statuses, its playlist together with the playlist's segments, and
     * its item to download, all in one write block. The item record itself is not deleted here.
     */
    public Single<Boolean> deleteItemAndSegments(TDownloaderDownloadItem item) {
        return Single.e(emitter -> {
            y realm = null;
            try {
                realm = y.N0(TDownloadedApplication.getInstance().getRealm());
                realm.K0(realm1 -> {
                    RealmQuery<TDownloaderDownloadItem> query = realm1.T0(TDownloaderDownloadItem.class);
                    // Matches on uuid only; the passed item only supplies the key. If nothing
                    // matches, nothing is deleted and true is still emitted.
                    query.j("uuid", item.getUuid());

                    TDownloaderDownloadItem aItem = query.o();
                    if (aItem != null) {
                        aItem.getListSegmentStatus().j();

                        if (aItem.getPlaylistToDownload() != null) {
                            // The segments are cleared before the playlist is deleted, because
                            // they can only be reached through the playlist.
                            aItem.getPlaylistToDownload().realmGet$segments().j();
                            aItem.getPlaylistToDownload().deleteFromRealm();
                        }

                        if (aItem.getItemToDownload() != null)
                            aItem.getItemToDownload().deleteFromRealm();
                    }
                });
                emitter.onSuccess(true);
            } catch (Exception e) {
                emitter.onError(e);
            }finally {
                closeRealm(realm);
            }
        });
    }

    /**
     * Same steps as deleteItemAndSegments, keyed by a uuid string.
     */
    public Single<Boolean> deleteItemAndSegmentsByUuid(String uuid) {
        return Single.e(emitter -> {
            y realm = null;
            try {
                realm = y.N0(TDownloadedApplication.getInstance().getRealm());
                realm.K0(realm1 -> {
                    RealmQuery<TDownloaderDownloadItem> query = realm1.T0(TDownloaderDownloadItem.class);
                    query.j("uuid", uuid);

                    TDownloaderDownloadItem aItem = query.o();
                    if (aItem != null) {
                        aItem.getListSegmentStatus().j();

                        if (aItem.getPlaylistToDownload() != null) {
                            aItem.getPlaylistToDownload().realmGet$segments().j();
                            aItem.getPlaylistToDownload().deleteFromRealm();
                        }

                        if (aItem.getItemToDownload() != null)
                            aItem.getItemToDownload().deleteFromRealm();
                    }
                });
                emitter.onSuccess(true);
            } catch (Exception e) {
                emitter.onError(e);
            }finally {
                closeRealm(realm);
            }
        });
    }

    /**
     * Deletes the matching DownloadRecord if there is one. An unknown uuid still emits true.
     */
    public Single<Boolean> deleteModelByUuid(String uuid) {
        return Single.e(emitter -> {
            y realm = null;
            try {
                realm = y.N0(TDownloadedApplication.getInstance().getRealm());
                realm.K0(realm1 -> {

                    RealmQuery<DownloadRecord> query = realm1.T0(DownloadRecord.class);
                    query.j("uuid", uuid);

                    DownloadRecord aItem = query.o();
                    if (aItem != null) {
                        aItem.deleteFromRealm();
                    }
                });
                emitter.onSuccess(true);
            } catch (Exception e) {
                emitter.onError(e);
            }finally {
                closeRealm(realm);
            }
        });
    }

    /**
     * Deletes only the item record. Its segment statuses, playlist and item to download are left
     * alone.
     */
    public Single<Boolean> deleteItem(TDownloaderDownloadItem item) {
        return Single.e(emitter -> {

            y realm = null;
            try {
                realm = y.N0(TDownloadedApplication.getInstance().getRealm());
                realm.K0(realm1 -> {

                    RealmQuery<TDownloaderDownloadItem> query = realm1.T0(TDownloaderDownloadItem.class);
                    query.j("uuid", item.getUuid());

                    TDownloaderDownloadItem aItem = query.o();
                    if (aItem != null) {
                        aItem.deleteFromRealm();
                    }
                });
                emitter.onSuccess(true);
            } catch (Exception e) {
                emitter.onError(e);
            }finally {
                closeRealm(realm);
            }
        });
    }

    /**
     * Same as deleteItem, keyed by a uuid string.
     */
    public Single<Boolean> deleteItemByUuid(String uuid) {
        return Single.e(emitter -> {

            y realm = null;
            try {
                realm = y.N0(TDownloadedApplication.getInstance().getRealm());
                realm.K0(realm1 -> {
                    RealmQuery<TDownloaderDownloadItem> query = realm1.T0(TDownloaderDownloadItem.class);
                    query.j("uuid", uuid);

                    TDownloaderDownloadItem aItem = query.o();
                    if (aItem != null) {
                        aItem.deleteFromRealm();
                    }
                });
                emitter.onSuccess(true);
            } catch (Exception e) {
                emitter.onError(e);
            }finally {
                closeRealm(realm);
            }
        });
    }

    /**
     * Completes even when no item matches or the item has no status list.
     */
    public b clearSegmentStatus(String uuid) {
        return b.f(emitter -> {

            y realm = null;
            try {
                realm = y.N0(TDownloadedApplication.getInstance().getRealm());
                TDownloaderDownloadItem aItem = realm.T0(TDownloaderDownloadItem.class)
                        .j("uuid", uuid)
                        .o();

                if (aItem != null && aItem.getListSegmentStatus() != null)
                    aItem.getListSegmentStatus().j();

                emitter.onComplete();
            } catch (Exception e) {
                emitter.onError(e);
            }finally {
                closeRealm(realm);
            }
        });
    }

    /**
     * An unknown uuid is reported as an error, not as an empty result.
     */
    public Single<DownloadRecord> findModelByUuid(String uuid) {
        return Single.e(emitter -> {
            y realm = null;
            try {
                realm = y.N0(TDownloadedApplication.getInstance().getRealm());
                DownloadRecord aItem = realm.T0(DownloadRecord.class)
                        .j("uuid", uuid)
                        .o();

                if (aItem != null)
                    emitter.onSuccess(realm.w0(aItem));
                else {
                    emitter.onError(new Exception("No item found with uuid passed"));
                }
            } catch (Exception e) {
                emitter.onError(e);
            }finally {
                closeRealm(realm);
            }
        });
    }

    public Single<List<DownloadRecord>> getAllModels() {
        return getAllModelsWithConfig(null);
    }

    /**
     * An empty table gives an empty list, not an error.
     */
    public Single<List<DownloadRecord>> getAllModelsWithConfig(b0 realmConfig) {
        return Single.e(emitter -> {
            y realm = null;
            try {
                realm = (realmConfig == null)
                        ? y.N0(TDownloadedApplication.getInstance().getRealm())
                        : y.N0(realmConfig);

                List<DownloadRecord> models = new ArrayList<>();

                for (Iterator iterator = realm.T0(DownloadRecord.class).n().iterator(); iterator.hasNext(); ) {
                    DownloadRecord cit = (DownloadRecord) iterator.next();
                    models.add(realm.w0(cit));
                }

                emitter.onSuccess(models);
            } catch (Exception e) {
                emitter.onError(e);
            }finally {
                closeRealm(realm);
            }
        });
    }

    public Single<TDownloaderDownloadItem> findItemByUuid(String uuid) {
        return Single.e(emitter -> {
            y realm = null;
            try {
                realm = y.N0(TDownloadedApplication.getInstance().getRealm());
                emitter.onSuccess(realm.w0(
                        realm.T0(TDownloaderDownloadItem.class)
                                .j("uuid", uuid)
                                .o())
                );
            } catch (Exception e) {
                emitter.onError(e);
            }finally {
                closeRealm(realm);
            }
        });
    }

    public Single<List<TDownloaderDownloadItem>> getAllItems() {
        return getAllItemsWithConfig(null);
    }

    /**
     * Same contract as getAllModelsWithConfig, for download items.
     */
    public Single<List<TDownloaderDownloadItem>> getAllItemsWithConfig(b0 realmConfig) {
        return Single.e(emitter -> {
            y realm = null;
            try {
                realm = (realmConfig == null)
                        ? y.N0(TDownloadedApplication.getInstance().getRealm())
                        : y.N0(realmConfig);

                List<TDownloaderDownloadItem> items1 = new ArrayList<>();

                for (Iterator iterator = realm.T0(TDownloaderDownloadItem.class).n().iterator(); iterator.hasNext(); ) {
                    TDownloaderDownloadItem cit = (TDownloaderDownloadItem) iterator.next();
                    items1.add(realm.w0(cit));
                }

                emitter.onSuccess(items1);
            } catch (Exception e) {
                emitter.onError(e);
            }finally {
                closeRealm(realm);
            }
        });
    }
}
