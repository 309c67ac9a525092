package it.ixnenex.downloader;

import java.util.ArrayList;
import java.util.List;

import it.ixnenex.downloader.m3u8parser.ParserState;

/**
 * Holds playlist requests and parser states of a media playlist.
 */
public class DownloadPlan {

    private List<DownloadRequest> requests;
    /**
     * This initial list is always replaced by the constructor's argument.
     */
    private List<ParserState> segments = new ArrayList<>();

    /**
     * Constructs a new {@code DownloadPlan}.
     *
     * @param requests requests for each of the playlists.
     * @param segments parser states for the media playlist.
     */
    public DownloadPlan(List<DownloadRequest> requests, List<ParserState> segments) {
        // Both lists are stored as given, not copied, so later changes by the caller show up here.
        this.requests = requests;
        this.segments = segments;
    }

    /**
     * Returns the requests for each of the playlists.
     */
    public List<DownloadRequest> getRequests() {
        return requests;
    }

    /**
     * Returns the parser states for the media playlist.
     */
    public List<ParserState> getSegments() {
        return segments;
    }
}
