/*
 * Reads, writes and deletes stored download records and download items in Realm. Each operation is
 * a lazy Single or Completable that opens its own Realm instance when subscribed, does its work
 * and closes the instance in a finally block. Results leave as copies made with copyFromRealm, so
 * callers hold nothing tied to the closed Realm. Methods ending in WithConfig take a
 * RealmConfiguration and fall back to the application's default when it is null; every other
 * method uses the default. Nothing here picks a scheduler, so the work runs on whichever thread
 * subscribes.
 */
package it.ixnenex.tdownloader.transferfiles;

import io.reactivex.Completable;
import io.reactivex.Single;

import io.realm.RealmQuery;
import io.realm.RealmConfiguration;
import io.realm.Realm;

import it.ixnenex.tdownloader.TDownloadedApplication;
import it.ixnenex.tdownloader.download.DownloadRecord;
import it.ixnenex.tdownloader.model.TDownloaderDownloadItem;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DownloadRepository {

    /**
     * Single shared repository created by getInstance. It keeps no other state, because each
     * operation opens and closes its own Realm.
     */
    private static DownloadRepository instance;

    private DownloadRepository() {
    }

    /**
     * Accepts null because Realm.getInstance can throw before the local variable is assigned, and
     * the finally block still runs.
     */
    private void closeRealm(Realm realm){
        if (realm != null) {
            realm.close();
        }
    }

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
     * Inserts the record, or overwrites the stored one with the same primary key, inside one
     * transaction. It then emits the object that was passed in, not the managed copy Realm
     * creates.
     */
    public Single<DownloadRecord> saveModelWithConfig(DownloadRecord model, RealmConfiguration realmConfig) {
        return Single.create(emitter -> {
            Realm realm = null;
            try {
                // A null configuration selects the application's default from
                // TDownloadedApplication; every WithConfig method follows the same rule.
                realm = (realmConfig == null)
                        ? Realm.getInstance(TDownloadedApplication.getInstance().getRealm())
                        : Realm.getInstance(realmConfig);

                realm.executeTransaction(realm1 -> realm1.copyToRealmOrUpdate(model));
                emitter.onSuccess(model);
            } catch (Exception e) {
                // Ends here when opening Realm fails or when the transaction throws;
                // executeTransaction cancels the transaction before rethrowing.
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
     * Same steps as saveModelWithConfig, applied to a download item: upsert in one transaction,
     * then emit the caller's object.
     */
    public Single<TDownloaderDownloadItem> saveItemWithConfig(TDownloaderDownloadItem item, RealmConfiguration realmConfig) {
        return Single.create(emitter -> {
            Realm realm = null;

            try {
                realm = (realmConfig == null)
                        ? Realm.getInstance(TDownloadedApplication.getInstance().getRealm())
                        : Realm.getInstance(realmConfig);

                realm.executeTransaction(realm1 -> realm1.copyToRealmOrUpdate(item));
                emitter.onSuccess(item);
            } catch (Exception e) {
                emitter.onError(e);
            }finally {
                closeRealm(realm);
            }
        });
    }

    /**
     * Looks the item up by its uuid only, so an unmanaged copy works as the argument. In one
     * transaction it removes the objects the item links to, while the matched item row itself
     * stays stored. Emits true whether or not a match existed.
     */
    public Single<Boolean> deleteItemAndSegments(TDownloaderDownloadItem item) {
        return Single.create(emitter -> {
            Realm realm = null;
            try {
                realm = Realm.getInstance(TDownloadedApplication.getInstance().getRealm());
                realm.executeTransaction(realm1 -> {
                    RealmQuery<TDownloaderDownloadItem> query = realm1.where(TDownloaderDownloadItem.class);
                    query.equalTo("uuid", item.getUuid());

                    TDownloaderDownloadItem aItem = query.findFirst();
                    if (aItem != null) {
                        aItem.getListSegmentStatus().deleteAllFromRealm();

                        if (aItem.getPlaylistToDownload() != null) {
                            // The playlist's segments are cleared while the playlist is still
                            // valid; deleting the playlist first would leave this line reading a
                            // deleted object.
                            aItem.getPlaylistToDownload().realmGet$segments().deleteAllFromRealm();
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
     * Same cascade as deleteItemAndSegments, keyed directly by a uuid string; it also emits true
     * when nothing matched.
     */
    public Single<Boolean> deleteItemAndSegmentsByUuid(String uuid) {
        return Single.create(emitter -> {
            Realm realm = null;
            try {
                realm = Realm.getInstance(TDownloadedApplication.getInstance().getRealm());
                realm.executeTransaction(realm1 -> {
                    RealmQuery<TDownloaderDownloadItem> query = realm1.where(TDownloaderDownloadItem.class);
                    query.equalTo("uuid", uuid);

                    TDownloaderDownloadItem aItem = query.findFirst();
                    if (aItem != null) {
                        aItem.getListSegmentStatus().deleteAllFromRealm();

                        if (aItem.getPlaylistToDownload() != null) {
                            aItem.getPlaylistToDownload().realmGet$segments().deleteAllFromRealm();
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
     * Deletes at most the first DownloadRecord whose uuid matches, and emits true even when none
     * did.
     */
    public Single<Boolean> deleteModelByUuid(String uuid) {
        return Single.create(emitter -> {
            Realm realm = null;
            try {
                realm = Realm.getInstance(TDownloadedApplication.getInstance().getRealm());
                realm.executeTransaction(realm1 -> {

                    RealmQuery<DownloadRecord> query = realm1.where(DownloadRecord.class);
                    query.equalTo("uuid", uuid);

                    DownloadRecord aItem = query.findFirst();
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
     * Removes only the matched item row. Realm does not cascade deletes, so the objects it links
     * to stay stored.
     */
    public Single<Boolean> deleteItem(TDownloaderDownloadItem item) {
        return Single.create(emitter -> {

            Realm realm = null;
            try {
                realm = Realm.getInstance(TDownloadedApplication.getInstance().getRealm());
                realm.executeTransaction(realm1 -> {

                    RealmQuery<TDownloaderDownloadItem> query = realm1.where(TDownloaderDownloadItem.class);
                    query.equalTo("uuid", item.getUuid());

                    TDownloaderDownloadItem aItem = query.findFirst();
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
     * Same as deleteItem, but keyed by a uuid string.
     */
    public Single<Boolean> deleteItemByUuid(String uuid) {
        return Single.create(emitter -> {

            Realm realm = null;
            try {
                realm = Realm.getInstance(TDownloadedApplication.getInstance().getRealm());
                realm.executeTransaction(realm1 -> {
                    RealmQuery<TDownloaderDownloadItem> query = realm1.where(TDownloaderDownloadItem.class);
                    query.equalTo("uuid", uuid);

                    TDownloaderDownloadItem aItem = query.findFirst();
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
     * Empties the segment status list of the item with this uuid and then completes. A missing
     * item or a null list completes without writing anything.
     */
    public Completable clearSegmentStatus(String uuid) {
        return Completable.create(emitter -> {

            Realm realm = null;
            try {
                realm = Realm.getInstance(TDownloadedApplication.getInstance().getRealm());
                // The lookup runs outside the transaction. The object it finds is still usable
                // inside the transaction because both use the same Realm instance on the same
                // thread.
                TDownloaderDownloadItem aItem = realm.where(TDownloaderDownloadItem.class)
                        .equalTo("uuid", uuid)
                        .findFirst();

                if (aItem != null && aItem.getListSegmentStatus() != null)
                    realm.executeTransaction(realm1 -> aItem.getListSegmentStatus().deleteAllFromRealm());

                emitter.onComplete();
            } catch (Exception e) {
                emitter.onError(e);
            }finally {
                closeRealm(realm);
            }
        });
    }

    /**
     * Emits a detached copy of the matching record, or an error when no record has this uuid.
     */
    public Single<DownloadRecord> findModelByUuid(String uuid) {
        return Single.create(emitter -> {
            Realm realm = null;
            try {
                realm = Realm.getInstance(TDownloadedApplication.getInstance().getRealm());
                DownloadRecord aItem = realm.where(DownloadRecord.class)
                        .equalTo("uuid", uuid)
                        .findFirst();

                // The copy is needed because the managed object becomes invalid once closeRealm
                // runs in the finally block.
                if (aItem != null)
                    emitter.onSuccess(realm.copyFromRealm(aItem));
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
     * Loads every stored record and copies each one out of Realm, so the emitted list outlives the
     * closed instance. An empty table yields an empty list, not an error.
     */
    public Single<List<DownloadRecord>> getAllModelsWithConfig(RealmConfiguration realmConfig) {
        return Single.create(emitter -> {
            Realm realm = null;
            try {
                realm = (realmConfig == null)
                        ? Realm.getInstance(TDownloadedApplication.getInstance().getRealm())
                        : Realm.getInstance(realmConfig);

                List<DownloadRecord> models = new ArrayList<>();

                // A raw Iterator is used here, which is why each element is cast.
                for (Iterator iterator = realm.where(DownloadRecord.class).findAll().iterator(); iterator.hasNext(); ) {
                    DownloadRecord cit = (DownloadRecord) iterator.next();
                    models.add(realm.copyFromRealm(cit));
                }

                emitter.onSuccess(models);
            } catch (Exception e) {
                emitter.onError(e);
            }finally {
                closeRealm(realm);
            }
        });
    }

    /**
     * With no matching uuid, findFirst returns null and that null goes straight into
     * copyFromRealm. Any exception raised there reaches onError, whereas findModelByUuid builds
     * its own error message.
     */
    public Single<TDownloaderDownloadItem> findItemByUuid(String uuid) {
        return Single.create(emitter -> {
            Realm realm = null;
            try {
                realm = Realm.getInstance(TDownloadedApplication.getInstance().getRealm());
                emitter.onSuccess(realm.copyFromRealm(
                        realm.where(TDownloaderDownloadItem.class)
                                .equalTo("uuid", uuid)
                                .findFirst())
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
     * Same steps as getAllModelsWithConfig, applied to download items and honouring the optional
     * configuration.
     */
    public Single<List<TDownloaderDownloadItem>> getAllItemsWithConfig(RealmConfiguration realmConfig) {
        return Single.create(emitter -> {
            Realm realm = null;
            try {
                realm = (realmConfig == null)
                        ? Realm.getInstance(TDownloadedApplication.getInstance().getRealm())
                        : Realm.getInstance(realmConfig);

                List<TDownloaderDownloadItem> items1 = new ArrayList<>();

                for (Iterator iterator = realm.where(TDownloaderDownloadItem.class).findAll().iterator(); iterator.hasNext(); ) {
                    TDownloaderDownloadItem cit = (TDownloaderDownloadItem) iterator.next();
                    items1.add(realm.copyFromRealm(cit));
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
