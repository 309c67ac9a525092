/*
 * Holds the outcome of a media search: the query text, whether anything was found, and the
 * matching tracks.
 */
package it.ixnenex.tdownloader.playlists;

import java.util.ArrayList;
import java.util.List;

public class MediaScanResult {

    /**
     * Starts as an empty list, so getTracks is non-null until setTracks replaces it; found starts
     * false.
     */
    private List<PlaylistTrackItem> tracks = new ArrayList<>();

    private String query;
    private boolean found;

    public boolean isFound() {
        return found;
    }

    public String getQuery() {
        return query;
    }

    public void setFound(boolean found) {
        this.found = found;
    }

    public List<PlaylistTrackItem> getTracks() {
        return tracks;
    }

    public void setTracks(List<PlaylistTrackItem> tracks) {
        this.tracks = tracks;
    }

    public void setQuery(String query) {
        this.query = query;
    }

}
