/*
 * Abstract serializable base that stores only the base URL; its int constructor argument is
 * discarded.
 */
package it.ixnenex.downloader.m3u8parser;

import java.io.Serializable;

public abstract class Playlist implements Serializable {

    public final String baseUrl;


    protected Playlist(String baseUrl, int ignored) {
        this.baseUrl = baseUrl;
    }
}
