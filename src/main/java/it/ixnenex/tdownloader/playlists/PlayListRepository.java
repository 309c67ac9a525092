/*
 * Persists playlists and their ordered track lists in Realm, through one lazily created shared
 * repository. Each operation opens its own Realm from the application's configuration, or from a
 * caller-supplied one where an overload takes it. It looks playlists up by their id field, does
 * all writes inside a single executeTransaction, and closes the Realm in a finally block.
 * Playlists handed back are unmanaged objects, so they stay usable after the Realm closes, and
 * edits to them are saved only when passed back through a write method. Most write methods report
 * failure by returning false; createPlayList, getPlayLists, getPlayList and sortTracks let the
 * exception reach the caller.
 */
package it.ixnenex.tdownloader.playlists;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmList;
import io.realm.RealmQuery;
import io.realm.RealmResults;
import io.realm.Sort;

import it.ixnenex.CrashReporter;
import it.ixnenex.tdownloader.TDownloadedApplication;
import it.ixnenex.tdownloader.model.PlayListGroupEntry;
import it.ixnenex.tdownloader.model.PlayListTrackEntry;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.UUID;

public class PlayListRepository {

    private static PlayListRepository instance;

    /**
     * Creates the repository on the first call and returns that same object on every later call.
     */
    public static PlayListRepository getInstance() {
        if (instance == null) {
            instance = new PlayListRepository();
        }
        return instance;
    }

    public PlayListGroupEntry createPlayList(String nameList) {
        return createPlayList(nameList, null);
    }

    /**
     * Builds an unmanaged playlist with a new random UUID id and the given name, copies it into
     * Realm, and returns the unmanaged object rather than the managed copy. Later edits to the
     * returned object are therefore not saved. A null config selects the application's Realm. Any
     * exception is printed and rethrown after the Realm is closed.
     */
    public PlayListGroupEntry createPlayList(String nameList, RealmConfiguration config) {
        Realm realm = null;
        PlayListGroupEntry playListGroupEntry = null;
        try {
            playListGroupEntry = new PlayListGroupEntry();
            playListGroupEntry.setId(UUID.randomUUID().toString());
            playListGroupEntry.setNamePlayList(nameList);

            realm = config == null ? Realm.getInstance(TDownloadedApplication.getInstance().getRealm()) : Realm.getInstance(config);

            // A lambda may capture only an effectively final local, hence this copy of the
            // reassigned variable.
            PlayListGroupEntry finalPlayListGroupEntry = playListGroupEntry;
            realm.executeTransaction(realm1 -> {
                realm1.copyToRealm(finalPlayListGroupEntry);
            });

            realm.refresh();
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            if (realm != null) {
                realm.close();
            }
        }
        return playListGroupEntry;
    }


    /**
     * @param playList      playlist in which changes the order of the tracks
     * @param positionStart current position of the track
     * @param positionEnd   position in which to put the track
     * @return true when action has been executed
     */
    public Boolean swapTracks(PlayListGroupEntry playList, int positionStart, int positionEnd) {
        Realm realm = null;
        try {
            realm = Realm.getInstance(TDownloadedApplication.getInstance().getRealm());
            // Only the id of the passed playlist is used; its track list is read again from the
            // database.
            RealmQuery<PlayListGroupEntry> playListGroupEntryRealmQuery = realm.where(PlayListGroupEntry.class);
            playListGroupEntryRealmQuery.equalTo("id", playList.getId());
            // findFirst gives null for an unknown id; the transaction then throws, and the catch
            // turns that into false.
            PlayListGroupEntry result = playListGroupEntryRealmQuery.findFirst();

            // Exchanges the two entries in place. For example, positions 0 and 2 of [A, B, C] give
            // [C, B, A]. An index outside the list throws, the transaction is rolled back and
            // false is returned.
            realm.executeTransaction(r -> {
                RealmList<PlayListTrackEntry> list = result.getTrackEntryList();
                PlayListTrackEntry swap;
                swap = list.get(positionStart);
                list.set(positionStart, list.get(positionEnd));
                list.set(positionEnd, swap);
            });

            return true;

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            if (realm != null) {
                realm.close();
            }
        }
    }

    /**
     * Inserts the track, or overwrites the stored one with the same primary key, without attaching
     * it to any playlist. Exceptions are swallowed and reported as false.
     */
    public Boolean saveTrack(PlayListTrackEntry trackEntry) {
        Realm realm = null;
        try {
            realm = Realm.getInstance(TDownloadedApplication.getInstance().getRealm());
            realm.executeTransaction(realm1 -> {
                realm1.copyToRealmOrUpdate(trackEntry);
            });
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            if (realm != null) {
                realm.close();
            }
        }
    }

    public boolean addTrack(String nameList, PlayListTrackEntry playListTrackEntry) {
        return addTrack(nameList, playListTrackEntry, null);
    }

    /**
     * nameList is compared with the playlist's id field, not its name. A null config selects the
     * application's Realm.
     */
    public boolean addTrack(String nameList, PlayListTrackEntry playListTrackEntry, RealmConfiguration config) {
        Realm realm = null;
        try {
            realm = config == null ? Realm.getInstance(TDownloadedApplication.getInstance().getRealm()) : Realm.getInstance(config);
            RealmQuery<PlayListGroupEntry> playListGroupEntryRealmQuery = realm.where(PlayListGroupEntry.class);
            playListGroupEntryRealmQuery.equalTo("id", nameList);
            PlayListGroupEntry result = playListGroupEntryRealmQuery.findFirst();
            realm.executeTransaction(realm1 -> {
                // Upserts by primary key and appends the managed result. Adding the same track
                // twice therefore keeps one stored track that is listed twice.
                PlayListTrackEntry track = realm1.copyToRealmOrUpdate(playListTrackEntry);
                result.getTrackEntryList().add(track);
            });
            realm.refresh();
            return true;
        } catch (Exception e) {
            // Unlike the other write methods here, a failure is sent to the crash reporter before
            // false is returned.
            CrashReporter.logException(e);
            return false;
        } finally {
            if (realm != null) {
                realm.close();
            }
        }
    }

    /**
     * Looks up the playlist as addTrack does but always uses the application's Realm. Every
     * element is added in one transaction, so if any copy fails, none of the list is added.
     */
    public boolean addTracks(String nameList, ArrayList<PlayListTrackEntry> list) {
        Realm realm = null;
        try {
            realm = Realm.getInstance(TDownloadedApplication.getInstance().getRealm());
            RealmQuery<PlayListGroupEntry> playListGroupEntryRealmQuery = realm.where(PlayListGroupEntry.class);
            playListGroupEntryRealmQuery.equalTo("id", nameList);
            PlayListGroupEntry result = playListGroupEntryRealmQuery.findFirst();
            realm.executeTransaction(realm1 -> {
                for (PlayListTrackEntry track : list) {
                    PlayListTrackEntry playListTrackEntry = realm1.copyToRealmOrUpdate(track);
                    result.getTrackEntryList().add(playListTrackEntry);
                }
            });
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            if (realm != null) {
                realm.close();
            }
        }
    }


    /**
     * Appends a new track object with a fresh UUID to the target playlist instead of linking the
     * existing one, so the same content can sit in several playlists as distinct entries.
     */
    public Boolean copyTrackToPlaylist(PlayListTrackEntry entry, String idPlayList) {
        Realm realm = null;
        try {
            realm = Realm.getInstance(TDownloadedApplication.getInstance().getRealm());
            RealmQuery<PlayListGroupEntry> playListGroupEntryRealmQuery = realm.where(PlayListGroupEntry.class);
            playListGroupEntryRealmQuery.equalTo("id", idPlayList);
            PlayListGroupEntry resultPlayList = playListGroupEntryRealmQuery.findFirst();

            RealmQuery<PlayListTrackEntry> playListTrackEntryRealmQuery = realm.where(PlayListTrackEntry.class);
            playListTrackEntryRealmQuery.equalTo("id", entry.getId());
            PlayListTrackEntry resultTrack = playListTrackEntryRealmQuery.findFirst();


            realm.executeTransaction(r -> {
                // Gives the playlist a list to append to when its track list is null.
                if (resultPlayList.getTrackEntryList() == null) {
                    resultPlayList.setTrackEntryList(new RealmList<>());
                }
                PlayListTrackEntry newEntry = r.createObject(PlayListTrackEntry.class, UUID.randomUUID()
                        .toString());
                newEntry.setFileCloudMetadata(entry.getFileCloudMetadata());
                newEntry.realmSet$titleTrack(entry.getTitleTrack()); // already without its extension
                newEntry.setFileMediaStorage(entry.getFileMediaStorage());
                // Archive metadata comes from the stored track with the entry's id and stays unset
                // if no such track exists; the other fields come from the passed entry.
                if (resultTrack != null && resultTrack.getFileMetadataArchive() != null) {
                    newEntry.setFileMetadataArchive(resultTrack.getFileMetadataArchive());
                }
                newEntry.setSourceType(entry.getSourceType());
                PlayListTrackEntry newTrackEntry1 = r.copyToRealm(newEntry);
                resultPlayList.getTrackEntryList().add(newTrackEntry1);
            });

            return true;
        } catch (Exception e) {
            return false;
        } finally {
            if (realm != null) {
                realm.close();
            }
        }
    }

    /**
     * Deletes only the playlist object; the track entries it referenced remain in Realm. An
     * unknown id makes the transaction throw, which yields false.
     */
    public Boolean deletePlayList(String playListId) {
        Realm realm = null;
        try {
            realm = Realm.getInstance(TDownloadedApplication.getInstance().getRealm());
            RealmQuery<PlayListGroupEntry> playListGroupEntryRealmQuery = realm.where(PlayListGroupEntry.class);
            playListGroupEntryRealmQuery.equalTo("id", playListId);
            PlayListGroupEntry result = playListGroupEntryRealmQuery.findFirst();
            realm.executeTransaction(realm1 -> {
                result.deleteFromRealm();
            });
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            if (realm != null) {
                realm.close();
            }
        }
    }

    /**
     * Unlinks the first track whose id matches trackId, ignoring case. The track object itself is
     * not deleted from Realm, and a track that is not found still gives true.
     */
    public Boolean removeTrack(String trackId, String idList) {
        Realm realm = null;
        try {
            realm = Realm.getInstance(TDownloadedApplication.getInstance().getRealm());
            RealmQuery<PlayListGroupEntry> playListGroupEntryRealmQuery = realm.where(PlayListGroupEntry.class);
            playListGroupEntryRealmQuery.equalTo("id", idList);
            PlayListGroupEntry result = playListGroupEntryRealmQuery.findFirst();

            realm.executeTransaction(realm1 -> {
                ListIterator<PlayListTrackEntry> iterator = result.getTrackEntryList().listIterator();
                while (iterator.hasNext()) {
                    PlayListTrackEntry nextTrack = iterator.next();
                    if (nextTrack.getId().equalsIgnoreCase(trackId)) {
                        // Removes through the list rather than the iterator and breaks at once, so
                        // the iterator is never advanced after the list has changed.
                        result.getTrackEntryList().remove(nextTrack);
                        break;
                    }
                }
            });
            return true;

        } catch (Exception e) {
            return false;
        } finally {
            if (realm != null) {
                realm.close();
            }
        }
    }

    /**
     * Creates a playlist named newName whose tracks are new entries, each with a fresh UUID,
     * copied in order from the source playlist. An unknown source id returns false.
     */
    public boolean copyPlayList(String idList, String newName) {
        Realm realm = null;
        try {
            realm = Realm.getInstance(TDownloadedApplication.getInstance().getRealm());
            RealmQuery<PlayListGroupEntry> playListGroupEntryRealmQuery = realm.where(PlayListGroupEntry.class);
            playListGroupEntryRealmQuery.equalTo("id", idList);

            PlayListGroupEntry result = playListGroupEntryRealmQuery.findFirst();
            realm.executeTransaction(r -> {
                PlayListGroupEntry playListGroupEntry = new PlayListGroupEntry();
                playListGroupEntry.setId(UUID.randomUUID().toString());
                playListGroupEntry.setNamePlayList(newName);

                // Makes sure the unmanaged playlist has a list before tracks are appended to it.
                if (playListGroupEntry.getTrackEntryList() == null) {
                    playListGroupEntry.setTrackEntryList(new RealmList<>());
                }

                for (PlayListTrackEntry trackEntry : result.getTrackEntryList()) {
                    PlayListTrackEntry newTrackEntry = new PlayListTrackEntry();
                    // A detached copy of the stored track supplies the field values for the new
                    // entry.
                    PlayListTrackEntry copyFromDb = r.copyFromRealm(trackEntry);
                    newTrackEntry.setId(UUID.randomUUID()
                            .toString());
                    newTrackEntry.setSourceType(copyFromDb.getSourceType());
                    newTrackEntry.setFileMetadataArchive(copyFromDb.getFileMetadataArchive());
                    newTrackEntry.setFileMediaStorage(copyFromDb.getFileMediaStorage());
                    newTrackEntry.realmSet$titleTrack(copyFromDb.getTitleTrack()); // already without its extension
                    newTrackEntry.setFileCloudMetadata(copyFromDb.getFileCloudMetadata());
                    // Each new entry is stored at once and its managed copy appended. The playlist
                    // copied in after the loop then links to these stored tracks.
                    PlayListTrackEntry entryDb = r.copyToRealmOrUpdate(newTrackEntry);
                    playListGroupEntry.getTrackEntryList().add(entryDb);
                }
                r.copyToRealm(playListGroupEntry);
            });
            realm.refresh();
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            if (realm != null) {
                realm.close();
            }
        }
    }

    public List<PlayListGroupEntry> getPlayLists() {
        return getPlayLists(null);
    }


    /**
     * Returns detached copies of every playlist, sorted by name in ascending order; an empty
     * database gives an empty list. A null config selects the application's Realm, and exceptions
     * reach the caller after the Realm is closed.
     */
    public List<PlayListGroupEntry> getPlayLists(RealmConfiguration config) {
        Realm realm = null;
        List<PlayListGroupEntry> result = null;
        try {
            realm = config == null ? Realm.getInstance(TDownloadedApplication.getInstance().getRealm()) : Realm.getInstance(config);
            // Refreshes first so that the query sees the latest committed writes.
            realm.refresh();
            result = new ArrayList<>();

            RealmQuery<PlayListGroupEntry> playListGroupEntryRealmQuery = realm.where(PlayListGroupEntry.class);
            playListGroupEntryRealmQuery.sort("namePlayList", Sort.ASCENDING);
            RealmResults<PlayListGroupEntry> resultQuery = playListGroupEntryRealmQuery.findAll();
            for (PlayListGroupEntry currentPlayList : resultQuery) {
                PlayListGroupEntry newPlayListEntry = realm.copyFromRealm(currentPlayList);
                result.add(newPlayListEntry);
            }

        } catch (Exception e) {
            throw e;
        } finally {
            if (realm != null) {
                realm.close();
            }
        }
        return result;
    }

    /**
     * Returns a detached copy of the playlist with that id. For an unknown id, findFirst gives
     * null, copyFromRealm rejects it, and that exception is rethrown.
     */
    public PlayListGroupEntry getPlayList(String idList) {
        PlayListGroupEntry result = null;
        Realm realm = null;
        try {
            realm = Realm.getInstance(TDownloadedApplication.getInstance().getRealm());
            RealmQuery<PlayListGroupEntry> playListGroupEntryRealmQuery = realm.where(PlayListGroupEntry.class);
            playListGroupEntryRealmQuery.equalTo("id", idList);
            PlayListGroupEntry playListGroupEntry = playListGroupEntryRealmQuery.findFirst();
            result = realm.copyFromRealm(playListGroupEntry);
        } catch (Exception e) {
            throw e;
        } finally {
            if (realm != null) {
                realm.close();
            }
        }
        return result;
    }

    /**
     * idTo is the destination playlist and idFrom the source. The move is done as a copy plus a
     * removal in one transaction, so an error leaves both playlists unchanged and returns false.
     */
    public Boolean moveTrack(PlayListTrackEntry playListTrackEntry, String idTo, String idFrom) {
        Realm realm = null;
        try {
            realm = Realm.getInstance(TDownloadedApplication.getInstance().getRealm());
            RealmQuery<PlayListGroupEntry> playListGroupEntryRealmQuery = realm.where(PlayListGroupEntry.class);
            playListGroupEntryRealmQuery.equalTo("id", idTo);
            PlayListGroupEntry resultPlayList = playListGroupEntryRealmQuery.findFirst();

            RealmQuery<PlayListGroupEntry> playListGroupEntryRealmQuery2 = realm.where(PlayListGroupEntry.class);
            playListGroupEntryRealmQuery2.equalTo("id", idFrom);
            PlayListGroupEntry resultPlayList2 = playListGroupEntryRealmQuery2.findFirst();

            RealmQuery<PlayListTrackEntry> playListTrackEntryRealmQuery = realm.where(PlayListTrackEntry.class);
            playListTrackEntryRealmQuery.equalTo("id", playListTrackEntry.getId());
            // Only the archive metadata is taken from this stored track; the other fields come
            // from the passed entry.
            PlayListTrackEntry resultTrack = playListTrackEntryRealmQuery.findFirst();


            realm.executeTransaction(r -> {
                if (resultPlayList.getTrackEntryList() == null) {
                    resultPlayList.setTrackEntryList(new RealmList<>());
                }
                PlayListTrackEntry newEntry = new PlayListTrackEntry();
                newEntry.setId(UUID.randomUUID()
                        .toString());
                newEntry.setFileCloudMetadata(playListTrackEntry.getFileCloudMetadata());
                newEntry.realmSet$titleTrack(playListTrackEntry.getTitleTrack()); // already without its extension
                newEntry.setFileMediaStorage(playListTrackEntry.getFileMediaStorage());
                if (resultTrack != null && resultTrack.getFileMetadataArchive() != null) {
                    newEntry.setFileMetadataArchive(resultTrack.getFileMetadataArchive());
                }
                newEntry.setSourceType(playListTrackEntry.getSourceType());
                PlayListTrackEntry newTrackEntry = r.copyToRealm(newEntry);
                // The new entry's id differs from the old one. When idTo equals idFrom, the loop
                // below removes the old entry, so the track ends up at the end of that playlist.
                resultPlayList.getTrackEntryList().add(newTrackEntry);

                // delete track from the source playlist
                ListIterator<PlayListTrackEntry> iterator = resultPlayList2.getTrackEntryList().listIterator();
                while (iterator.hasNext()) {
                    PlayListTrackEntry nextTrack = iterator.next();
                    if (nextTrack.getId().equalsIgnoreCase(playListTrackEntry.getId())) {
                        resultPlayList2.getTrackEntryList().remove(nextTrack);
                        break;
                    }
                }
            });
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            if (realm != null) {
                realm.close();
            }
        }
    }

    /**
     * Sets the name on the managed playlist inside the transaction; the copyToRealmOrUpdate that
     * follows writes the same object back. An unknown id yields false.
     */
    public Boolean renamePlayList(String newName, String idList) {
        Realm realm = null;
        try {
            realm = Realm.getInstance(TDownloadedApplication.getInstance().getRealm());
            RealmQuery<PlayListGroupEntry> playListGroupEntryRealmQuery = realm.where(PlayListGroupEntry.class);
            playListGroupEntryRealmQuery.equalTo("id", idList);
            PlayListGroupEntry result = playListGroupEntryRealmQuery.findFirst();

            realm.executeTransaction(r -> {
                result.setNamePlayList(newName);
                r.copyToRealmOrUpdate(result);
            });
            return true;

        } catch (Exception e) {
            return false;
        } finally {
            if (realm != null) {
                realm.close();
            }
        }
    }


    /**
     * Rewrites the playlist's stored track order by titleTrack in the given direction and returns
     * a detached copy of the playlist as read back afterwards. Errors are printed and rethrown.
     */
    public PlayListGroupEntry sortTracks(String idPlayList, Sort order) {
        Realm realm = null;
        try {
            realm = Realm.getInstance(TDownloadedApplication.getInstance().getRealm());
            RealmQuery<PlayListGroupEntry> playListGroupEntryRealmQuery = realm.where(PlayListGroupEntry.class);
            playListGroupEntryRealmQuery.equalTo("id", idPlayList);
            PlayListGroupEntry result = playListGroupEntryRealmQuery.findFirst();
            realm.executeTransaction(realm1 -> {
                ArrayList<PlayListTrackEntry> listTrack = new ArrayList<>();
                String field = "titleTrack";
                // The sorted results are backed by the list itself, so the tracks are copied out
                // in order first; clearing the list would otherwise empty the results still being
                // read.
                RealmResults<PlayListTrackEntry> resultSort = result.getTrackEntryList()
                        .sort(field, order);
                ListIterator listIterator = resultSort.listIterator();
                while (listIterator.hasNext()) {
                    PlayListTrackEntry next = (PlayListTrackEntry) listIterator.next();
                    PlayListTrackEntry trackFromDatabase = realm1.copyFromRealm(next);
                    listTrack.add(trackFromDatabase);
                }
                result.getTrackEntryList()
                        .clear();

                // RealmList.add copies each detached track back into Realm, as an upsert when its
                // class has a primary key, so the stored tracks are relinked in the new order.
                for (PlayListTrackEntry track : listTrack) {
                    result.getTrackEntryList()
                            .add(track);
                }

            });
            // Queried again after the transaction so the returned copy reflects the new order.
            RealmQuery<PlayListGroupEntry> playListGroupEntryRealmQuery2 = realm.where(PlayListGroupEntry.class);
            playListGroupEntryRealmQuery2.equalTo("id", idPlayList);
            PlayListGroupEntry resultPlayList = playListGroupEntryRealmQuery2.findFirst();
            return realm.copyFromRealm(resultPlayList);
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            if (realm != null) {
                realm.close();
            }
        }
    }
}
