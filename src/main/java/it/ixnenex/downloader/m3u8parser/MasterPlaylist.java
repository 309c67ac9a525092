package it.ixnenex.downloader.m3u8parser;

import java.util.Collections;
import java.util.List;

public final class MasterPlaylist extends Playlist {

    /** Variants in the playlist. */
    public final List<Variant> variants;
    /** Audio variants in the playlist. */
    public final List<Variant> audios;

    /**
     * variants, audios and subtitles must be non-null. The kept lists are read-only views, so
     * later changes to the given lists show through.
     */
    public MasterPlaylist(String baseUri, List<Variant> variants,
                          List<Variant> audios, List<Variant> subtitles, Format2 video, Format2 audio) {
        super(baseUri, 0);
        this.variants = Collections.unmodifiableList(variants);
        this.audios = Collections.unmodifiableList(audios);
        Collections.unmodifiableList(subtitles);
    }


    /** A variant in the playlist. */
    public static final class Variant {

        /** The url of the variant. */
        public final String url;
        /** The format of the variant. */
        public final Format2 format;


        public Variant(
                String stableId, String url, Format2 format, Format2 videoFormat, Format2 audioFormat, Format2[] captionFormats) {
            this.url = url;
            this.format = format;
        }


    }


}
