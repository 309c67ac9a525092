package it.ixnenex.tdownloader.playlists;

import e.d.a.a.a;

import i.a.g0.b;
import i.a.g0.g_2;
import i.a.z;

import it.ixnenex.auth.session.CloudServiceSession;
import it.ixnenex.tdownloader.model.PlayListTrackEntry;
import it.ixnenex.tdownloader.model.PlaylistTrackMetadataCloudObject;
import it.ixnenex.tdownloader.download2.SchedulerProvider;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

/**
 * Saves selected tracks into a playlist and reports which cloud paths the playlist already holds.
 */
class AddTracksPresenter extends a<AddTracksView> {

    private boolean adding;

    /**
     * Gathers the cloud paths of existing entries of source type 1. Local entries are ignored, and
     * an empty list yields an empty set.
     */
    private z<HashSet<String>> collectCloudPaths(List<PlayListTrackEntry> tracks) {
        return z.e(source -> {
            HashSet<String> alreadyPlayed = new HashSet<>();
            for (PlayListTrackEntry entry : tracks) {
                if (entry.getSourceType() == 1) {
                    alreadyPlayed.add(entry.getFileCloudMetadata().getPathCloudObject());
                }
            }
            source.onSuccess(alreadyPlayed);
        });
    }

    /**
     * Builds one new entry per selected item, each with a random UUID. All entries are saved in a
     * single addTracks call, whose Boolean result is emitted. Entries follow HashSet iteration
     * order, not selection order.
     */
    private z<Boolean> buildPlaylistTracks(String idPlaylist, HashSet<PlaylistTrackItem> tracksSelectedSet, CloudServiceSession account) {
        return z.e(source -> {
            ArrayList<PlayListTrackEntry> tracks = new ArrayList<>();

            for (PlaylistTrackItem tobeAdded : tracksSelectedSet) {
                PlayListTrackEntry entry = new PlayListTrackEntry();
                entry.setId(UUID.randomUUID().toString());
                entry.setSourceType(tobeAdded.getSourceType());
                // Only cloud items get cloud metadata, so account is read only for them. cloudType
                // is taken from account.getStatus().
                if (entry.getSourceType() == 1) {
                    entry.setTitleTrack(tobeAdded.getCloudObject().getName());
                    PlaylistTrackMetadataCloudObject cloudMeta = new PlaylistTrackMetadataCloudObject();
                    cloudMeta.setCloudMimeType(tobeAdded.getCloudObject().getMimeType());
                    cloudMeta.setIdCloudFile(tobeAdded.getCloudObject().getId());
                    cloudMeta.setPathCloudObject(tobeAdded.getCloudObject().getPath());
                    cloudMeta.setUrlStreamFileCloud(tobeAdded.getCloudObject().getUrlShowOrStream());
                    cloudMeta.setAccountCloudName(account.getAccountId());
                    cloudMeta.setCloudType(account.getStatus());
                    cloudMeta.setUrlThumbFileCloud(tobeAdded.getCloudObject().getUrlThumbFile());
                    entry.setFileCloudMetadata(cloudMeta);
                }
                tracks.add(entry);
            }
            source.onSuccess(PlayListRepository.getInstance().addTracks(idPlaylist, tracks));
        });

    }

    /**
     * Delivers the set of cloud paths already present in tracks to showPathsAdded.
     */
    public void loadAddedPaths(List<PlayListTrackEntry> tracks) {

        collectCloudPaths(tracks)
                .u(SchedulerProvider.getInstance().computationScheduler())
                .u(SchedulerProvider.getInstance().mainThreadScheduler())
                .A(new g_2<HashSet<String>>() {

                    @Override
                    public void accept(HashSet<String> alreadyAdded) throws Exception {
                        if (c() != null) {
                            c().showPathsAdded(alreadyAdded);
                        }
                    }
                });

    }

    public void addTracks(String idPlaylist, HashSet<PlaylistTrackItem> tracksSelectedSet, CloudServiceSession account) {
        // Only one save runs at a time. Repeated calls during a save are ignored.
        if (adding) {
            return;
        }
        adding = true;
        if (c() != null) {
            c().showLoading();
        }
        buildPlaylistTracks(idPlaylist, tracksSelectedSet, account)
                .D(SchedulerProvider.getInstance().computationScheduler())
                .u(SchedulerProvider.getInstance().mainThreadScheduler())
                .z(new b<Boolean, Throwable>() {
                    @Override
                    public void accept(Boolean success, Throwable throwable) throws Exception {
                        // Cleared before the outcome is reported, so a retry after showError is
                        // accepted.
                        adding = false;
                        if (c() != null) {
                            c().hideLoading();
                            // A false result from the repository is treated like a thrown error.
                            if (throwable != null || !success) {
                                c().showError();
                            } else {
                                c().onSuccess();
                            }
                        }
                    }
                });

    }


}
