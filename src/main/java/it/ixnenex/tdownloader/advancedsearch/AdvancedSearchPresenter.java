/*
 * Searches the local file archive by name or by extension, turns the matches into list items for
 * an AdvancedSearchView, and adds archived files to playlists. search picks a DAO query from the
 * first character of the text, maps the rows to FileArchiveItem entries on the computation
 * scheduler and delivers them on the main thread scheduler. The loading flag, the only state,
 * blocks overlapping searches until a callback clears it.
 */
package it.ixnenex.tdownloader.advancedsearch;

import com.hannesdorfmann.mosby3.mvp.MvpBasePresenter;

import io.reactivex.Single;

import it.ixnenex.tdownloader.archive.ArchiveEntry;
import it.ixnenex.tdownloader.archive.FileArchiveItem;
import it.ixnenex.tdownloader.archive.FileMetadataArchiveDao;
import it.ixnenex.tdownloader.model.FileMetadataArchive;
import it.ixnenex.tdownloader.model.PlayListGroupEntry;
import it.ixnenex.tdownloader.playlists.PlayListRepository;
import it.ixnenex.tdownloader.download2.DateFormatter;
import it.ixnenex.tdownloader.download2.MediaDownloadHelper;
import it.ixnenex.tdownloader.download2.SchedulerProvider;
import it.ixnenex.tdownloader.download2.TransferUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

class AdvancedSearchPresenter extends MvpBasePresenter<AdvancedSearchView> {

    /**
     * Package-private, so other classes in this package can also read or set it.
     */
    boolean loading;

    /**
     * Defers the DAO call until subscription, so with subscribeOn it runs on the computation
     * scheduler; an exception thrown by the DAO reaches the error callback.
     */
    private Single<List<FileMetadataArchive>> queryByName(String filter) {
        return Single.create(emitter -> emitter.onSuccess(FileMetadataArchiveDao.getInstance().findByName(filter)));
    }

    /**
     * Receives the text after the leading dot, so a query ".mp3" looks up "mp3".
     */
    private Single<List<FileMetadataArchive>> queryByExtension(String filter) {
        return Single.create(emitter -> emitter.onSuccess(FileMetadataArchiveDao.getInstance().findByExtension(filter)));
    }

    /**
     * Keeps input order and may return fewer entries than it receives, or none; each entry uses
     * the extension as title, the file name as subtitle and TYPE_FOLDER as its position.
     */
    private List<FileArchiveItem> buildArchiveItems(List<FileMetadataArchive> archiveItems) {
        ArrayList<FileArchiveItem> appArchiveItems = new ArrayList<>();

        for (FileMetadataArchive appArchiveItem : archiveItems) {
            // skip entries whose file no longer exists on disk
            if (!new File(appArchiveItem.getPathFile()).exists()) continue;
            FileArchiveItem entry = new FileArchiveItem();
            entry.setObject(appArchiveItem);
            entry.setSubtitle(appArchiveItem.getNameFile());
            entry.setTitle(appArchiveItem.getExtensionFile());
            entry.setPosition(ArchiveEntry.TYPE_FOLDER);
            // A positive lastModified gives a line such as "<date> - <size>"; zero or a negative
            // value shows the size alone.
            if (appArchiveItem.getLastModified() > 0)
                entry.setDate(DateFormatter.formatDate(appArchiveItem.getLastModified()).concat(" - ").concat(TransferUtils.formatFileSize(appArchiveItem.getSizeFile(), true)));
            else
                entry.setDate(TransferUtils.formatFileSize(appArchiveItem.getSizeFile(), true));
            appArchiveItems.add(entry);
        }

        return appArchiveItems;
    }

    /**
     * Calls are ignored while loading is set. loading is cleared in the success and error
     * callbacks below.
     */
    public void search(String query) {
        // A call made while a query is running is dropped, not queued.
        if (loading) return;
        loading = true;
        // a leading dot searches by file extension
        if (query.startsWith(".")) {
            // substring(1) strips only the first dot, so "..txt" searches for ".txt".
            queryByExtension(query.substring(1))
                    .map(this::buildArchiveItems)
                    .subscribeOn(SchedulerProvider.getInstance().computationScheduler())
                    .observeOn(SchedulerProvider.getInstance().mainThreadScheduler())
                    .subscribe((appArchiveItems) -> {
                        // loading is reset before the getView() check, so later searches are accepted
                        // even when getView() is null.
                        loading = false;
                        if (getView() != null)
                            getView().showSearchResults(appArchiveItems);
                    }, throwable -> loading = false);
        } else {
            queryByName(query)
                    .map(this::buildArchiveItems)
                    .subscribeOn(SchedulerProvider.getInstance().computationScheduler())
                    .observeOn(SchedulerProvider.getInstance().mainThreadScheduler())
                    .subscribe((appArchiveItems) -> {
                        loading = false;
                        if (getView() != null)
                            getView().showSearchResults(appArchiveItems);
                    }, throwable -> loading = false);
        }
    }

    public List<PlayListGroupEntry> getPlaylists() {
        return PlayListRepository.getInstance().getPlayLists();
    }

    /**
     * The entry's model must be a FileMetadataArchive or the cast throws before anything is
     * scheduled; the boolean from createTrackFromArchive goes to onPlaylistChecked.
     */
    public void addToPlaylist(ArchiveEntry archiveEntry, PlayListGroupEntry playListGroupEntry) {
        MediaDownloadHelper.createTrackFromArchive((FileMetadataArchive) archiveEntry.getModel(), playListGroupEntry)
                .subscribeOn(SchedulerProvider.getInstance().computationScheduler())
                .observeOn(SchedulerProvider.getInstance().mainThreadScheduler())
                .subscribe((result) -> {
                    if (getView() != null)
                        getView().onPlaylistChecked(result);
                }, throwable -> {
                    if (getView() != null)
                        getView().onPlaylistAddFailed();
                });
    }

    /**
     * A throwable reports onPlaylistAddFailed and its absence reports onPlaylistAdded. Nothing is
     * reported when getView() is null.
     */
    public void addFileToNamedPlaylist(String playlistName, ArchiveEntry archiveEntry) {
        buildAddToPlaylist(playlistName, (FileMetadataArchive)archiveEntry.getModel())
                .subscribeOn(SchedulerProvider.getInstance().computationScheduler())
                .observeOn(SchedulerProvider.getInstance().mainThreadScheduler())
                .subscribe((aBoolean, throwable) -> {
                    if (getView() != null) {
                        if (throwable != null) {
                            getView().onPlaylistAddFailed();
                        } else {
                            getView().onPlaylistAdded();
                        }
                    }
                });
    }

    /**
     * Resolves the playlist group by name first and only then creates the track in it; a lookup
     * error skips track creation. Nothing runs until a caller subscribes.
     */
    Single<Boolean> buildAddToPlaylist(String playlistName, FileMetadataArchive appArchiveItem) {
        return MediaDownloadHelper.findPlayListGroup(playlistName)
                .flatMap(playListGroupEntry -> MediaDownloadHelper.createTrackFromArchive(appArchiveItem, playListGroupEntry));
    }
}
